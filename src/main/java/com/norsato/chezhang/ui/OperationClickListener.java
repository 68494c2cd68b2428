/*
 * Dispatches clicks on a route row's action buttons in XianquanActivity, chosen by the clicked
 * view's tag. Reserve, comment and buy require login, and comment and buy also require hasCared.
 * Detail opens the route screen, and any other tag slides the row at once and returns. After any
 * handled action, a SlideItemTask is posted with a one-second delay to slide the row.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.chezhang.traffic.Route;
import com.norsato.tern.util.StringUtil;

final class OperationClickListener implements View.OnClickListener {
	final XianquanActivity.RouteAdapter owner;
	
	OperationClickListener(XianquanActivity.RouteAdapter that) {
		owner=that;
	}
	@Override
	public void onClick(View v) {
		// Assumes the button sits exactly three parent levels below the row view whose tag is the
		// RouteItemHolder, so changing the row layout breaks this cast.
		final XianquanActivity.RouteItemHolder holder=(XianquanActivity.RouteItemHolder)((View)v.getParent().getParent().getParent()).getTag();
		String tag=StringUtil.valueOf(v.getTag());
		int pos=holder.position;
		Route route=owner.activity.routeAdapter.getItem(pos);
		// The route number is stored on the activity before branching, so the later activity steps
		// can read it.
		owner.activity.tempString=route.getRouteNo();
		if("opeartion_reserve".equals(tag)){
			if(!owner.activity.hasLogin()){
				owner.activity.goToLogin(1000);
			}else{
				owner.activity.gotoReserve();
			}
		}else if("opeartion_detail".equals(tag)){
			// The route is touched before the detail screen opens, and that screen receives the
			// route id under "object".
			route.touch();
			Intent i=new Intent(owner.activity,RouteDetailActivity.class);
			i.putExtra("object",route.getRouteKey().getId());
			owner.activity.startActivity(i);
		}else if("opeartion_comment".equals(tag)){
			if(!owner.activity.hasLogin()){
				owner.activity.goToLogin(1000);
			}else{
				// Without hasCared, the comment branch shows dialog 5 and the buy branch shows
				// dialog 3 instead of proceeding.
				if(owner.activity.hasCared){
					owner.activity.gotoComment();
				}else{
					owner.activity.showDialog(5);
				}
			}
		}else if("opeartion_buy".equals(tag)){
			if(!owner.activity.hasLogin()){
				owner.activity.goToLogin(1000);	
			}else{
				if(owner.activity.hasCared){
					owner.activity.gotoBuy();
				}else{
					owner.activity.showDialog(3);
				}
			}
		}else{
			owner.slideItem(owner.activity.new SlideItem(holder.nameClickView,pos));
			return;
		}
		owner.activity.routeList.postDelayed(new SlideItemTask(this,holder,pos),1000L);
	}
	
}
