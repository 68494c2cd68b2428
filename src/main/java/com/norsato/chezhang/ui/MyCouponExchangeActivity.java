/*
 * Shows exchangeable coupons as an expandable list of groups, each holding its own child entries.
 * initdata builds a fixed set of three groups of three children, all dated at the moment of the
 * call. It must run before the adapter is attached, because it is what creates exchangeAdapter.
 * The adapter reads titles, counts and children straight from the group objects by position. Group
 * and child rows reuse views through the holder classes and restyle on each bind, from expansion
 * state or from whether a child is last in its group.
 */
package com.norsato.chezhang.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyCouponExchangeActivity extends FragmentBaseActivity{
	private ExpandableListView m_LvExchange;     
	private ExchangeAdapter exchangeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycoupon_exchange);
		initHeader(R.string.dh_coupon, true);
		// This must precede setAdapter: exchangeAdapter is assigned only inside initdata, so
		// reversing the order would attach a null adapter.
		initdata();
		m_LvExchange=(ExpandableListView) findViewById(R.id.elv_exchange);
		m_LvExchange.setAdapter(exchangeAdapter);
		
	}

	/**
	 * Every child date is new Date(), so all rows show the current day. Each child's count string
	 * is given separately from its group's count string.
	 */
	public void initdata(){
		List<ExGroupItem> grouplist=new ArrayList<MyCouponExchangeActivity.ExGroupItem>();
		List<ExChildItem> childlist=new ArrayList<MyCouponExchangeActivity.ExChildItem>();
		
		ExChildItem ci1=new ExChildItem(new Date(),"1");
		ExChildItem ci2=new ExChildItem(new Date(),"2");
		ExChildItem ci3=new ExChildItem(new Date(),"4");
		childlist.add(ci1);
		childlist.add(ci2);
		childlist.add(ci3);
		
		List<ExChildItem> childlist2=new ArrayList<MyCouponExchangeActivity.ExChildItem>();
		
		ExChildItem ci12=new ExChildItem(new Date(),"1");
		ExChildItem ci22=new ExChildItem(new Date(),"5");
		ExChildItem ci32=new ExChildItem(new Date(),"3");
		childlist2.add(ci12);
		childlist2.add(ci22);
		childlist2.add(ci32);
		
		List<ExChildItem> childlist3=new ArrayList<MyCouponExchangeActivity.ExChildItem>();
		
		ExChildItem ci13=new ExChildItem(new Date(),"1");
		ExChildItem ci23=new ExChildItem(new Date(),"5");
		ExChildItem ci33=new ExChildItem(new Date(),"3");
		childlist3.add(ci13);
		childlist3.add(ci23);
		childlist3.add(ci33);
		
		// The second argument is the count shown in the group header. It is stored as given and
		// not computed from the child list, so group2 shows 5 while holding 3 children.
		ExGroupItem group=new ExGroupItem("限制中港通","3",childlist);
		ExGroupItem group2=new ExGroupItem("限制中港通2","5",childlist2);
		ExGroupItem group3=new ExGroupItem("限制中港通2","5",childlist3);
		grouplist.add(group);
		grouplist.add(group2);
		grouplist.add(group3);
		
		exchangeAdapter=new ExchangeAdapter();
		exchangeAdapter.setData(grouplist);
		
	}
	/**
	 * Data for one header row: title, display count and the children shown when it expands.
	 * getChildren returns the stored list itself, so edits to that list reach the adapter.
	 */
	public class ExGroupItem {
		private String m_Title;
		private String m_Num;
		private List<ExChildItem> m_Children;
		public ExGroupItem(String title, String num, List<ExChildItem> children) {
			this.m_Title=title;
			this.m_Num=num;
			this.m_Children=children;
		}
		public String getTitle() {
			return m_Title;
		}
		public void setTitle(String m_Title) {
			this.m_Title = m_Title;
		}
		public String getNum() {
			return m_Num;
		}
		public void setNum(String m_Num) {
			this.m_Num = m_Num;
		}
		public List<ExChildItem> getChildren() {
			return m_Children;
		}
		public void setChildren(List<ExChildItem> m_Children) {
			this.m_Children = m_Children;
		}
		
	}
	/**
	 * One child entry: a date shown as the end of the validity period and a count string shown
	 * beside it.
	 */
	public class ExChildItem{
		private Date m_Time;
		private String m_Num;
		public ExChildItem(Date time,String num){
			this.m_Time=time;
			this.m_Num=num;
		}
		public Date getTime() {
			return m_Time;
		}
		public void setTime(Date m_Time) {
			this.m_Time = m_Time;
		}
		public String getNum() {
			return m_Num;
		}
		public void setNum(String m_Num) {
			this.m_Num = m_Num;
		}
		
	}
	private class ExchangeAdapter extends BaseExpandableListAdapter{

		private LayoutInflater inflater;
		/**
		 * Starts as an empty list, so the group count is 0 if setData is never called.
		 */
		private List<ExGroupItem> groupList=new ArrayList<MyCouponExchangeActivity.ExGroupItem>();
		public ExchangeAdapter() {
			inflater=MyCouponExchangeActivity.this.getLayoutInflater();
		}
		
		/**
		 * Null is ignored, and a non-null list is kept by reference. No data-change notification
		 * is sent, so the new list reaches the screen only if this is called before the adapter is
		 * attached, as initdata does.
		 */
		public void setData(List<ExGroupItem> link) {
			if(link!=null){
				groupList=link;
			}
			
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			return groupList.get(groupPosition).getChildren().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, consistent with hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder gholder;
			// The row is inflated against the parent with attachToRoot false, so the list adds the
			// row itself. The found views are cached in the tag for reuse.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.mycoupon_exchange_child_item, parent,false);
				gholder=new ChildHolder();
				gholder.ChildTime=(TextView) convertView.findViewById(R.id.tv_childtime);
				gholder.ChildNum=(TextView) convertView.findViewById(R.id.tv_childnum);
				gholder.DashView=convertView.findViewById(R.id.child_dash);
				
				convertView.setTag(gholder);
			}else{
				gholder=(ChildHolder) convertView.getTag();
			}
			// Each call looks the child up again by group and child position rather than caching
			// the item in the holder.
			gholder.ChildTime.setText("使用期限 至 "+PageHelp.formatDate(groupList.get(groupPosition).getChildren().get(childPosition).getTime()));
			gholder.ChildNum.setText(groupList.get(groupPosition).getChildren().get(childPosition).getNum());
			// The last child in a group hides its dashed separator and takes the three-border
			// background; other children show the separator with the ordinary border. Both
			// branches set every property because a recycled row may come from another position.
			if(isLastChild){
				gholder.DashView.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.mycupon_exchange_3border);
			}else{
				gholder.DashView.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.mycupon_exchange_border);
			}
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupList.get(groupPosition).getChildren().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder gholder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mycoupon_exchange_item,
						parent, false);
				gholder = new GroupHolder();
				gholder.GroupTitle = (TextView) convertView.findViewById(R.id.tv_grouptitle);
				gholder.GroupNum=(TextView) convertView.findViewById(R.id.tv_groupnum);
				gholder.downup=(ImageView) convertView.findViewById(R.id.iv_down_up);
				gholder.orangeline=convertView.findViewById(R.id.v_orangeline);
				gholder.Groupchild=convertView.findViewById(R.id.v_groupchild);
				convertView.setTag(gholder);
			} else {
				gholder = (GroupHolder) convertView.getTag();
					
			}
			gholder.GroupTitle.setText(groupList.get(groupPosition).getTitle());
			// The group's count string gets a fixed suffix appended.
			gholder.GroupNum.setText(groupList.get(groupPosition).getNum()+"张");
			// Expansion state drives the arrow image, the orange line and the header background.
			// Each is set in both branches for recycled rows.
			if(isExpanded){
				gholder.downup.setImageResource(R.drawable.bg_exchange_up);
				gholder.orangeline.setVisibility(View.VISIBLE);
				gholder.Groupchild.setBackgroundResource(R.drawable.style_bg_border_radius_white_top_2dp);
			}else{
				gholder.downup.setImageResource(R.drawable.bg_exchange_down);
				gholder.orangeline.setVisibility(View.GONE);
				gholder.Groupchild.setBackgroundResource(R.drawable.style_bg_border_radius_white_normal_2dp);
			}			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows are not selectable, so the list does not treat taps on them as child
			// clicks.
			return false;
		}
		
	}
	/**
	 * These holders live in the activity rather than the adapter. getGroupView and getChildView
	 * each store one in a row's tag.
	 */
	private class GroupHolder{
		TextView GroupTitle;
		TextView GroupNum;
		ImageView downup;
		View orangeline;
		View Groupchild;
		
	}
	private class ChildHolder{
		TextView ChildTime;
		TextView ChildNum;
		View DashView;
	}
}
