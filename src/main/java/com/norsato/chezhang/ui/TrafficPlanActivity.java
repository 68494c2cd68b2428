/*
 * Shows the travel plans from the device's current position to a station whose id comes in the
 * launching intent's "object" extra. onCreate builds the list, adds a footer and starts a location
 * lookup. onfind turns the fix into m_Ep and runs ProcessPlanSearch, which queries TrafficService
 * off the main thread and then gives the plans to PlanAdapter and sets whether the no-data tips
 * and the footer show. The footer opens another app's activity when its package is installed, and
 * otherwise shows a dialog offering a download. The search reads m_Ep directly, so it may only
 * start once a location has been found.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.PlanSearchParams;
import com.norsato.chezhang.traffic.TrafficPlan;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.myview.AlertDialog;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

public class TrafficPlanActivity extends FragmentBaseActivity implements FindLocation.LocationListener {

	private ListView m_LvPlans;

	private PlanAdapter m_Adapter;

	/**
	 * Destination of the plan search; null when the intent carries no "object" extra.
	 */
	private String m_StationId;

	private TrafficService m_TrafficServie;

	/**
	 * Set only in onfind and read by ProcessPlanSearch.doInBackground in place of its string
	 * parameter.
	 */
	private EarthPointExt m_Ep;

	private TextView m_NoDataTips;

	private List<TrafficPlan> m_Plans;

	private TextView m_TvFooter;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_plan);
		initHeader("交通方案", true);
		m_TrafficServie = m_DataSource.getService(TrafficService.class);
		m_StationId = getIntent().getStringExtra("object");
		m_LvPlans = (ListView) findViewById(R.id.lv_plans);
		// The footer is added before setAdapter, because ListView on older platform versions
		// rejects addFooterView once an adapter is set.
		initFootButton();
		m_Adapter = new PlanAdapter();
		m_LvPlans.setAdapter(m_Adapter);
		m_NoDataTips = (TextView) findViewById(R.id.tv_nodata);
		// The lookup starts last so that every view its result will touch already exists.
		getpoi();
	}

	/** 定位当前所在地 */
	private void getpoi() {
		FindLocation task = new FindLocation(this);
		task.setAccuracy(5000);
		task.setLoactionListener(this);
		task.find();
	}

	/** 初始化查看更多按钮 */
	public void initFootButton() {
		// Passing the list as parent with attachToRoot false gives the footer list layout params
		// without attaching it.
		View footerView = getLayoutInflater().inflate(R.layout.pull_to_refresh_footer, m_LvPlans, false);
		m_TvFooter = (TextView) footerView.findViewById(R.id.tv_footer);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packname = "com.norsato";
				String activityname = "com.norsato.ui.WelcomeActivity";
				// Only the package is looked up; the activity name matters only in that it must
				// not be empty.
				boolean hasInstall = checkApp(packname, activityname);
				if (hasInstall) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packname, activityname));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					// showDialog routes this id to onCreateDialog, and the platform reuses the
					// dialog it builds.
					showDialog(DIALOG_DOWNLOADZUOCHE);
				}
			}
		});
		// A non-selectable footer still gets clicks through the listener set on the view itself.
		m_LvPlans.addFooterView(footerView, null, false);
		m_TvFooter.setText("查看更多");
		// Stays hidden until a search returns at least one plan.
		hideView(m_TvFooter);
	}

	/**
	 * @param packName
	 * @param actvityName
	 * @return whether the package is installed
	 */
	public boolean checkApp(String packName, String actvityName) {
		// Gives true only when the package manager returns info for packName; a
		// NameNotFoundException is caught and leaves the result false.
		boolean result = false;
		if (Misc.isEmpty(packName) || Misc.isEmpty(actvityName)) {
			return result;
		}

		PackageInfo packageInfo = null;

		try {
			packageInfo = getPackageManager().getPackageInfo(packName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}

		if (packageInfo != null) {
			// the package is installed
			result = true;
		}
		return result;
	}

	private final int DIALOG_DOWNLOADZUOCHE = 1;

	/**
	 * Only the download id builds a custom dialog; every other id goes to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_DOWNLOADZUOCHE) {
			AlertDialog promptDialog = new AlertDialog(this);
			promptDialog.setContentText("下载坐车网客户端查更多坐车方案、详尽的线路信息及地图指引，还有坐车闹钟等贴心服务。");
			promptDialog.setPostiveText("立即下载");
			promptDialog.setNegativeText("稍后下载");
			promptDialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				public void onPositiveClick(View view, AlertDialog alertDialog) {
					onEventLog("DL_ZUOCHE_APK", null);
					String url = "http://downloads.example/ardownload.jspx?os=android&channel=XIANQUAN";
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			});
			dialog = promptDialog.create_2();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	};

	@Override
	public void onfind(MyLocation location) {
		// A null fix is ignored, so no search runs and neither the list nor the no-data tips
		// change.
		if (location != null) {
			m_Ep = EarthPointExt.valueOf(location.lon, location.lat, (int) location.accuracy);
			new ProcessPlanSearch(this, null).execute(m_Ep.toString());
		}
	}

	@Override
	public void oncanceled() {
	}

	/**
	 * @类描述：方案列表加载任务
	 */
	protected class ProcessPlanSearch extends AbstractAsyncTask<String, Boolean> {
		List<TrafficPlan> plans;

		public ProcessPlanSearch(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			PlanSearchParams searchParams = new PlanSearchParams();
			searchParams.setStart(m_Ep.toString());
			searchParams.setDest(m_StationId);
			plans = m_TrafficServie.searchTrafficPlan(searchParams);
			m_TrafficServie.coursesSurround(m_StationId);
			// An empty list still counts as success; only null is a failure.
			return (plans != null ? true : false);
		}

		protected void onSuccess() {
			super.onSuccess();
			// The no-data tips show for an empty list, and the footer only for a non-empty one.
			m_NoDataTips.setVisibility(plans.isEmpty() ? View.VISIBLE : View.GONE);
			m_Plans = plans;

			m_Adapter.setData(m_Plans);
			m_TvFooter.setVisibility(m_Plans.size() > 0 ? View.VISIBLE : View.GONE);
		};
	}

	private class Holder {
		TextView planTitle;

		TextView timeCost;

		TextView content;

		TextView fee;
	}

	private class PlanAdapter extends BaseAdapter {

		/**
		 * Starts empty so getCount returns 0 before the first setData.
		 */
		private List<TrafficPlan> list = Collections.emptyList();

		LayoutInflater inflater;

		public PlanAdapter() {
			inflater = getLayoutInflater();
		}

		public void setData(List<TrafficPlan> list) {
			// A null list is ignored and the previous rows stay.
			if (list != null) {
				this.list = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public TrafficPlan getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			TrafficPlan tp = list.get(position);
			Holder holder;
			// A recycled row reuses the Holder stored in its tag and skips the findViewById calls.
			if (cv == null) {
				holder = new Holder();
				cv = inflater.inflate(R.layout.plan_item, null);
				holder.planTitle = (TextView) cv.findViewById(R.id.tv_title);
				holder.timeCost = (TextView) cv.findViewById(R.id.tv_time_cost);
				holder.content = (TextView) cv.findViewById(R.id.tv_content);
				holder.fee = (TextView) cv.findViewById(R.id.tv_fee);
				cv.setTag(holder);
			} else {
				holder = (Holder) cv.getTag();
			}

			// Plans are numbered from 1, so position 0 gives "方案1" followed by the subject.
			holder.planTitle.setText("方案" + (position + 1) + " " + tp.getSubject());
			// A fee of zero or less hides the fee view.
			int fee = tp.getFee();
			if (fee > 0) {
				// Fee is in hundredths and is shown with its fraction kept: 350 gives "3.5元", 300 gives "3元".
				holder.fee.setText(new StringBuilder(BigDecimal.valueOf(fee).movePointLeft(2).stripTrailingZeros().toPlainString()).append("元").toString());
				holder.fee.setVisibility(View.VISIBLE);
			} else {
				holder.fee.setVisibility(View.GONE);
			}

			int mins = tp.getTimeCost();
			// Splits minutes into days, hours and minutes and drops zero parts: 1505 gives 1 day
			// (1505/1440), 1 hour (65/60) and 5 minutes (1505%60), so "1天1小时5分钟"; 60 gives only
			// "1小时".
			if (mins > 0) {
				StringBuilder sb = new StringBuilder();
				int _DAY = 60 * 24;
				int _HOUR = 60;
				int day = mins / _DAY;
				int hour = (mins % _DAY) / _HOUR;
				int min = mins % _HOUR;
				sb.append(day > 0 ? new StringBuilder(String.valueOf(day)).append("天").toString() : "")
						.append(hour > 0 ? new StringBuilder(String.valueOf(hour)).append("小时").toString() : "")
						.append(min > 0 ? new StringBuilder(String.valueOf(min)).append("分钟").toString() : "");
				holder.timeCost.setText(sb.toString());
				holder.timeCost.setVisibility(View.VISIBLE);
			} else
				holder.timeCost.setVisibility(View.GONE);

			// Removes the <C> and </C> markers from the content text.
			holder.content.setText(tp.getContent().replace("<C>", "")
					.replace("</C>", ""));
			return cv;
		}
	}

}
