/*
 * Shows the signed-in user's valid coupons in a list. onCreate attaches an adapter that starts
 * empty, then either starts a task that fetches the coupons through m_LoginUser or, with no
 * network, shows a tip. On success the fetched list is sorted with SORT_DATE and handed to the
 * adapter, which then shares that same list object with m_CpList; on failure the tip is shown.
 * getView derives each row's colour, date line and instructions from the coupon.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.user.Coupon;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyCouponCponActivity extends FragmentBaseActivity {
	private ListView m_LvCoupons;
	private CouponAdapter cpAdapter;
	private TextView m_Tip;
	/**
	 * Replaced wholesale by the background fetch, which may set it to null; it starts as an empty
	 * list.
	 */
	private List<Coupon> m_CpList;
	
	public MyCouponCponActivity(){
		m_CpList=new ArrayList<Coupon>();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycoupon_cpon);
		initHeader(R.string.yh_coupon, true);		
		// The adapter is attached before any data arrives, so the list first renders zero rows.
		cpAdapter=new CouponAdapter();
		
		m_LvCoupons=(ListView)findViewById(R.id.lv_coupons);
		m_Tip=(TextView) findViewById(R.id.tv_tip);
		m_LvCoupons.setAdapter(cpAdapter);
		if(!hasNoNet()){
			new ProcessValidCoupon(this, null).execute();
		}else{
			m_Tip.setText("网络不给力");
			m_Tip.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Orders coupons newest present date first: if c1's date is earlier it returns 1, so c1 goes
	 * after c2. Equal dates give 0, and Collections.sort is stable, so such coupons keep their
	 * relative order.
	 */
	public static Comparator<Coupon> SORT_DATE = new Comparator<Coupon>() {
		public int compare(Coupon c1, Coupon c2) {
			return c1.getPresentDate().before(c2.getPresentDate()) ? 1
					: c2.getPresentDate().before(c1.getPresentDate()) ? -1 : 0;
		}
	};

	protected class ProcessValidCoupon extends AbstractAsyncTask<String,Boolean>{

		public ProcessValidCoupon(Activity context, String starttip) {
			super(context, starttip, true, true);
		
		}
	
		@Override
		protected Boolean doInBackground(String... params) {
			// Returns true only for a non-empty list, so a null result and an empty one both come
			// back false.
			m_CpList=m_LoginUser.getValidCoupons();
			return (m_CpList!=null && m_CpList.size()>0)?true:false;
		}
		@Override
		protected void onSuccess() {
			m_Tip.setVisibility(View.GONE);
			// Sorts the shared list in place and passes that same object to the adapter, so
			// m_CpList and the rows stay one list.
			Collections.sort(m_CpList,SORT_DATE );
			cpAdapter.setData(m_CpList);			
		}
		@Override
		protected void onFailure() {
			m_Tip.setVisibility(View.VISIBLE);
		}
	
	}
	
	private class CouponAdapter extends BaseAdapter{
		private List<Coupon> list;
		/**
		 * The index into this array is always taken modulo 4, so it stays within these four
		 * backgrounds.
		 */
		int[] images={R.drawable.bg_coupon_green,R.drawable.bg_coupon_orange,R.drawable.bg_coupon_blue,R.drawable.bg_coupon_purple};
		LayoutInflater inflater=MyCouponCponActivity.this.getLayoutInflater();
		public CouponAdapter(){
			list=Collections.emptyList();
		}
		/**
		 * A null argument is ignored and the previous rows stay. Otherwise the list is kept by
		 * reference and the view is told to redraw.
		 */
		public void setData(List<Coupon> data){
			if(data!=null){
				list = data;	
				this.notifyDataSetChanged();
			}
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Coupon cp=list.get(position);
			Holder hd=null;
			// A fresh row inflates the layout and caches its views in the tag, while a recycled
			// row reads them back. Every field below is therefore set on each call.
			if(convertView==null){
				hd=new Holder();
				convertView=inflater.inflate(R.layout.mycoupon_cpon_item,null);
				hd.mainbg=convertView.findViewById(R.id.v_mainitem);
				hd.price=(TextView)convertView.findViewById(R.id.tv_price);
				hd.instruction=(TextView) convertView.findViewById(R.id.tv_instructions);
				hd.effectdate=(TextView) convertView.findViewById(R.id.tv_effectdate);
				hd.cpstatus=(TextView) convertView.findViewById(R.id.tv_status);
				hd.usedate=(TextView) convertView.findViewById(R.id.tv_usedate);
				hd.presentdate=(TextView) convertView.findViewById(R.id.tv_presentdate);
				convertView.setTag(hd);
			}else{
				hd=(Holder) convertView.getTag();
			}
			hd.price.setText(PageHelp.formatFee(cp.getValue()));
			// A coupon with no deadline gets fixed no-limit text instead of a formatted date.
			if(cp.getDeadLine()==null){
				hd.effectdate.setText("该优惠券无使用期限限制");
			}else{
				hd.effectdate.setText("使用期限：截止至"+PageHelp.formatLongTime(cp.getDeadLine()));
			}		
			String instruction=cp.getInstructions();
			// Empty instructions fall back to a fixed two-line default.
			if(Misc.isEmpty(instruction)){
				instruction="1、该优惠券不兑现不找零\n2、解释权归本公司所有";
			}
			hd.instruction.setText(instruction);
			int bg=0;
			try{
				// The colour comes from the coupon id. If its text is longer than 4 characters,
				// the last 4 are parsed as hex and shifted right by 8. For example, an id ending
				// in 5ABC gives 0x5A = 90, and 90 % 4 = 2 selects the blue background. Ids of 4 or
				// fewer characters, and endings that fail to parse, keep index 0 (green).
				String key=Misc.toString(cp.getCouponId());
				if(key.length()>4){
					bg=Integer.parseInt(key.substring(key.length()-4, key.length()), 16)>>8;
				}			
			}catch(Exception e){
				//keep 0
			}
			hd.mainbg.setBackgroundResource(images[bg%4]);
			
			hd.cpstatus.setText(cp.getCouponStatus());
			hd.presentdate.setText("赠送时间:"+PageHelp.formatLongTime(cp.getPresentDate()));
			
			String time="";
			// Used coupons show the use date and pending ones the effect date. Any other status
			// leaves the text empty, so the line is hidden below.
			if(Coupon.STATUS_USED.name.equals(cp.getCouponStatus())){
				time="使用时间:"+PageHelp.formatLongTime(cp.getUseDate());
				

			}else if(Coupon.STATUS_PENDING.name.equals(cp.getCouponStatus())){
				time="生效时间:"+PageHelp.formatLongTime(cp.getEffectDate());
			}
			hd.usedate.setText(time);
			// Visibility is set both ways because a recycled row may still carry the previous
			// coupon's state.
			hd.usedate.setVisibility(Misc.isEmpty(time)?View.GONE:View.VISIBLE);			
			return convertView;
		}
		private class Holder{
			View mainbg;
			TextView price;
			TextView instruction;
			TextView effectdate;
			TextView cpstatus;
			TextView usedate;
			TextView presentdate;
			
		}
		 
		
	}


}
