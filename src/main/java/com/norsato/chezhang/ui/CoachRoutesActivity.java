/*
 * Shows the boarding and alighting coach stations passed in by intent, the planning guide text for
 * getting on and off, and the coach routes that link the two stations. onCreate loads both
 * stations from the persister and closes the page if either is missing. It then fetches the
 * traffic guide in the background, and that task's onSuccess calls initPage. initPage builds the
 * station panels and starts a second task that loads the routes into RouteAdapter. Station taps
 * open dialogs whose ids and button order are then decoded again in onDialogItemClick, so the two
 * methods must stay in step.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.traffic.ChieftionRoute;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.traffic.TrafficGuide;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.AlertDialog.OnPositiveClickListener;
import com.norsato.ui.myview.ListButtonDialog;
import com.norsato.ui.myview.ListButtonDialog.OnDialogItemClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 长途汽车路线查询展示页
 * 
 */
public class CoachRoutesActivity extends FragmentBaseActivity implements
		OnClickListener, OnDialogItemClick {

	/**
	 * Dialog ids shared by onCreateDialog, initStation and onDialogItemClick; start and end
	 * variants let one handler pick m_StStation or m_DtStation from the id alone.
	 */
	private final int DIALOG_POI_START = 1;
	private final int DIALOG_POI_END = 2;
	private final int DIALOG_HOTLINE_START = 3;
	private final int DIALOG_HOTLINE_END = 4;
	private final int DIALOG_OPEN_ZUOCHE = 5;

	// 上下车站点ID
	private String m_StStationId;
	private String m_DtStationId;

	/**
	 * Free-text origin and destination from the intent, sent only to the guide lookup together
	 * with the two stations' GIS ids.
	 */
	private String m_Start;
	private String m_Dest;

	// 规划指导
	private TrafficGuide m_TrafficGuide;

	private StationInRoute m_StStation;
	private StationInRoute m_DtStation;

	private TrafficService m_TrafficService;
	private SnsService m_SnsService;

	// all routes
	private ArrayList<String> m_RrouteIds;

	/**
	 * Bound in initPage, so it is null until the guide task has succeeded; ProcessRoutesInfo runs
	 * only after that assignment.
	 */
	private ListView m_LvRoutes;

	private List<ChieftionRoute> m_Routes;
	private RouteAdapter m_RouteAdapter;

	private ScrollView m_Scroll;

	private TextView m_TvMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routelist_view);
		m_Res = getResources();
		initHeader("上下车站", true);

		Intent intent = getIntent();
		m_Scroll = (ScrollView) findViewById(R.id.scroll);
		// Kept hidden until initPage has filled the page, so the user never sees empty station
		// panels.
		m_Scroll.setVisibility(View.GONE);

		// 获取上下车站点信息
		m_StStationId = intent.getStringExtra("start_id");
		m_DtStationId = intent.getStringExtra("dest_id");
		m_RrouteIds = intent.getStringArrayListExtra("route_ids");
		// 客户预送信息
		m_Start = intent.getStringExtra("sGetOn");
		m_Dest = intent.getStringExtra("dGetOff");

		m_StStation = (StationInRoute) m_DataSource.getPersister(
				StationInRoute.class).get(m_StStationId);
		m_DtStation = (StationInRoute) m_DataSource.getPersister(
				StationInRoute.class).get(m_DtStationId);

		// Every later step dereferences both stations, so the page closes at once when either id
		// has no stored record.
		if (m_DtStation == null || m_StStation == null) {
			finish();
			return;
		}

		m_TrafficService = m_DataSource.getService(TrafficService.class);
		m_SnsService = m_DataSource.getService(SnsService.class);

		initMoreButton();

		// initPage runs from this task's onSuccess, so the station panels and the route list are
		// built only after the guide request has finished.
		new ProcessTrafficGuide(this, null).execute();
	}

	private void initPage() {
		ViewGroup vstart = (ViewGroup) findViewById(R.id.lv_start_stations);
		// One helper serves both panels; the dialog ids passed in decide which station the address
		// and phone dialogs later act on.
		initStation(m_StStation, "上车站点", DIALOG_HOTLINE_START,
				DIALOG_POI_START, vstart);

		ViewGroup vdest = (ViewGroup) findViewById(R.id.lv_dest_stations);
		initStation(m_DtStation, "下车站点", DIALOG_HOTLINE_END, DIALOG_POI_END,
				vdest);

		m_Scroll = (ScrollView) findViewById(R.id.scroll);

		// 路线信息&展示
		findViewById(R.id.lo_long_bus).setVisibility(View.VISIBLE);
		m_LvRoutes = (ListView) findViewById(R.id.lv_routes);
		m_RouteAdapter = new RouteAdapter();
		m_LvRoutes.setAdapter(m_RouteAdapter);
		new ProcessRoutesInfo(this, null).execute();

		// 记录扫展站点
		PageHelp.setHadScanStations(this, true);
		// 装载乘车指引
		if (m_TrafficGuide != null) {
			// 上车
			String getOn = m_TrafficGuide.getGuideGetOn();
			if (!Misc.isEmpty(getOn)) {
				TextView tvGetOn = (TextView) findViewById(R.id.tv_plan_get_on);
				// The guide text can contain <C> and </C> markers; they are removed so the
				// TextView shows plain text.
				getOn = getOn.replace("<C>", "").replace("</C>", "");
				tvGetOn.setText(getOn);
				findViewById(R.id.lo_get_on).setVisibility(View.VISIBLE);
			}
			// 下车
			String getOff = m_TrafficGuide.getGuideGetOff();
			if (!Misc.isEmpty(getOff)) {
				TextView tvGetOff = (TextView) findViewById(R.id.tv_plan_get_off);
				getOff = getOff.replace("<C>", "").replace("</C>", "");
				tvGetOff.setText(getOff);
				findViewById(R.id.lo_get_off).setVisibility(View.VISIBLE);
			}
		}

		m_Scroll.setVisibility(View.VISIBLE);

		showView(m_TvMore);
	}

	/**
	 * Draws a score as stars over the children of vscore, where each 10 points is one full star
	 * and any remainder adds one half star. Example: 35 gives post 3 and nagt 5, so children 0 to
	 * 2 are full, child 3 is half and the rest are empty. Example: 40 gives four full stars and no
	 * half star. Negative scores are clamped to 0, which leaves every star empty.
	 */
	private void updateScore(ViewGroup vscore, int scores) {
		if (scores <= 0) {
			scores = 0;
		}

		int post = scores / 10;
		int nagt = scores % 10;

		for (int i = 0; i < vscore.getChildCount(); i++) {
			ImageView iv = (ImageView) vscore.getChildAt(i);
			if (i < post) {// 全星
				iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
			} else if (nagt != 0 && i <= post) {// 半星
				iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_half));
			} else {// 空星
				iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_null));
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_POI_START:
		case DIALOG_POI_END: {
			ListButtonDialog dialog = new ListButtonDialog(this, id);
			dialog.addButton("看看站点的位置", "看看怎么去这个站点", "看看站点周边公交地铁");
			dialog.setOnDialogItemClickListener(this);
			// Button positions 0, 1 and 2 here match the position branches in onDialogItemClick.
			return dialog.create_2();
		}
		case DIALOG_HOTLINE_START:
		case DIALOG_HOTLINE_END: {
			// 拨打热线
			ListButtonDialog dialog = new ListButtonDialog(this, id);
			dialog.setOnDialogItemClickListener(this);

			StationInRoute station = id == DIALOG_HOTLINE_START ? m_StStation
					: m_DtStation;
			// One button per serve line, so the clicked position indexes the same getServeLines()
			// array when the call is dialled.
			dialog.addButton(station.getServeLines());

			return dialog.create_2();
		}
		case DIALOG_OPEN_ZUOCHE: {
			AlertDialog dialog = new AlertDialog(this);
			dialog.setContentText("下载坐车网客户端查更多坐车方案、详尽的线路信息及地图指引，还有坐车闹铃等贴心服务。");
			dialog.setPostiveText("立即下载");
			dialog.setNegativeText("稍后下载");
			dialog.setOnPositiveClickListener(new OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					// 事件日志
					onEventLog("DL_ZUOCHE_APK", null);

					String url = "http://app-download.example/ardownload.jspx?os=android&channel=XIANQUAN";
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			return dialog.create_2();
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * 填充车站信息
	 * 
	 * @param st
	 */
	private void initStation(final StationInRoute st, String title,
			final int hotlinedialogid, final int addressdalogid,
			ViewGroup parent) {
		// A null station adds no panel at all.
		if (st == null) {
			return;
		}

		View view = getLayoutInflater().inflate(R.layout.coach_stationinfo,
				null);
		parent.addView(view);

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_st_title);
		tvTitle.setText(title);
		// 站名
		TextView tvStName = (TextView) view
				.findViewById(R.id.tv_st_stationname);
		tvStName.setText(st.getName());

		String stg = StationInRoute.showGrade(st.getGrade());
		if (!Misc.isEmpty(stg)) {
			TextView tvStGrade = (TextView) view
					.findViewById(R.id.tv_st_stationgrade);
			tvStGrade.setText("(" + stg + ")");
		}

		// 公交发车地址
		String staddress = Misc.toString(st.getAddress());
		boolean emptyAddress = Misc.isEmpty(staddress);
		String address = "地址：" + ((emptyAddress) ? "地址不详" : staddress);

		// 站点地址
		TextView tvaddress = (TextView) view.findViewById(R.id.tv_st_address);
		tvaddress.setText(address);
		// The address is still set before it is hidden, but the view stays hidden when there is no
		// address.
		if (emptyAddress) {
			hideView(tvaddress);
		}

		// 可以查看
		if (emptyAddress || st.getPoint() == null) {
			tvaddress.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
		} else {
			// 弹出框
			tvaddress.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDialog(addressdalogid);
				}
			});
		}
		// 电话信息
		TextView tvphone = (TextView) view.findViewById(R.id.tv_st_phone);
		// The first number is shown; a tap dials it directly when it is the only one and opens the
		// chooser dialog when there are several. A null or empty array hides the phone row.
		final String[] phones = st.getServeLines();
		if (phones != null) {
			if (phones.length > 0) {
				tvphone.setText("咨询电话：" + phones[0]);
				tvphone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 多个电话时弹出选择，否则直接拨打
						if (phones.length > 1) {
							showDialog(hotlinedialogid);
						} else {
							PageHelp.toDial(CoachRoutesActivity.this,
									phones[0]);
						}
					}
				});
			} else {
				tvphone.setVisibility(View.GONE);
			}
		} else {
			tvphone.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDialogItemClick(int dialogId, int position) {
		switch (dialogId) {
		case DIALOG_POI_START:
		case DIALOG_POI_END: {
			Intent intent;
			// startSt is the start or destination station, chosen by which POI dialog was clicked.
			StationInRoute startSt = dialogId == DIALOG_POI_START ? m_StStation
					: m_DtStation;
			// 对应，前三个对应
			if (position == 0) {// 位置
				intent = new Intent(this, CommonPoiMapActivity.class);

				// 数据响应
				startSt.markTimestamp();
				// Each branch marks and flushes the station before the next page receives its
				// point or GIS station.
				startSt.flush();

				intent.putExtra("object", startSt.getPoint());
				intent.putExtra("stationName", startSt.getName());
				startActivity(intent);
			} else if (position == 1) { // 去路
				intent = new Intent(this, TrafficPlanActivity.class);
				// 数据响应
				startSt.markTimestamp();
				startSt.flush();
				String toString = startSt.getGisStation();

				intent.putExtra("object", toString);
				startActivity(intent);
			} else if (position == 2) {// 周边公交
				intent = new Intent(this, CoursesActivity.class);
				// 数据响应
				startSt.markTimestamp();
				startSt.flush();
				String toString = startSt.getGisStation();

				intent.putExtra("object", toString);
				startActivity(intent);
			}

			break;
		}
		case DIALOG_HOTLINE_START:
		case DIALOG_HOTLINE_END: {
			// 拨打电话
			StationInRoute station = dialogId == DIALOG_HOTLINE_START ? m_StStation
					: m_DtStation;

			// position comes from the hotline dialog, whose buttons were built from this same
			// array.
			PageHelp.toDial(this, station.getServeLines()[position]);
			break;
		}
		}
	}

	/**
	 * 线路信息显示时 更多
	 */
	public void initMoreButton() {
		// The button is wired up here but stays hidden until initPage shows it.
		m_TvMore = (TextView) findViewById(R.id.tv_more);
		m_TvMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String packname = "com.norsato";
				String activityname = "com.norsato.ui.WelcomeActivity";
				// When the hard-coded package is installed, its welcome activity is started in a
				// new task; otherwise the download prompt dialog is shown.
				boolean hasInstall = checkApp(packname, activityname);
				if (hasInstall) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packname,
							activityname));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					// 提示下载 DIALOG_OPEN_ZUOCHE
					showDialog(DIALOG_OPEN_ZUOCHE);
				}
			}
		});
		// 隐藏
		hideView(m_TvMore);
	}

	/**
	 * 检查指定的apk是否已经安装。
	 **/
	public boolean checkApp(String packName, String actvityName) {
		// Returns false for empty arguments, and also when the package manager throws
		// NameNotFoundException. Only the package name is looked up; actvityName is only tested
		// for emptiness.
		if (Misc.isEmpty(packName) || Misc.isEmpty(actvityName)) {
			return false;
		}
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(packName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		return packageInfo != null;
	}

	// 数据 holder
	private class Holder {
		/**
		 * Child views of one route row, cached in the row's tag so recycled rows skip
		 * findViewById.
		 */
		TextView routename;
		ViewGroup chmarks;

		View layoutDetail;
		View layoutGroup;
	}

	// 路线层适配器
	private class RouteAdapter extends BaseAdapter {
		// Data in the adapter
		List<ChieftionRoute> list = Collections.emptyList();
		// UI layout inflater
		LayoutInflater inflater = getLayoutInflater();

		/**
		 * A null list is ignored, so the adapter keeps its previous rows; it starts as an empty
		 * list, so getCount is 0 before any data arrives.
		 */
		public void setData(List<ChieftionRoute> list) {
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
		public ChieftionRoute getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChieftionRoute route = list.get(position);

			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.coach_route_item, null);

				holder.routename = (TextView) convertView
						.findViewById(R.id.tv_route_name);
				holder.chmarks = (LinearLayout) convertView
						.findViewById(R.id.ll_ch_marks);
				holder.layoutDetail = convertView.findViewById(R.id.lo_detail);
				holder.layoutGroup = convertView.findViewById(R.id.lo_group);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// 完善数据
			holder.routename.setText(route.getRoute().getRouteName());
			// Listeners are set again on every bind because recycled rows would otherwise keep the
			// route of an earlier position.
			holder.layoutDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					route.getRoute().markTimestamp();

					Intent intent = new Intent(CoachRoutesActivity.this,
							RouteDetailActivity.class);
					intent.putExtra("object", route.getRoute()
							.getPersistenceId().getId());
					startActivity(intent);
				}
			});

			final String group = route.getGroupId();
			// 准备跳转至线迷页
			if (Misc.isEmpty(group)) {
				hideView(holder.layoutGroup);
			} else {
				showView(holder.layoutGroup);
				holder.layoutGroup.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 加入、跳转至线迷页
						new ProcessAttendRouteGroup(CoachRoutesActivity.this,
								null).execute(group);
					}
				});
			}

			updateScore(holder.chmarks, route.getRoute().getScore());

			return convertView;
		}
	}

	// 获取线路信息
	protected class ProcessRoutesInfo extends
			AbstractAsyncTask<String, Boolean> {
		public ProcessRoutesInfo(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		List<ChieftionRoute> routes;

		@Override
		protected Boolean doInBackground(String... params) {
			// The stored route ids are sent with the remote ids of both stations; a null result
			// makes the task report failure.
			routes = m_TrafficService.routesOfCoachGroup(m_RrouteIds,
					m_StStation.getPersistenceId().getRemoteId(),
					m_DtStation.getPersistenceId().getRemoteId());

			return routes != null;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();

			m_Routes = routes;
			m_RouteAdapter.setData(m_Routes);

			// adjust listview height for serve all data
			int totalHeight = 0;
			int len = m_RouteAdapter.getCount();
			for (int i = 0; i < len; i++) {
				View listItem = m_RouteAdapter.getView(i, null, m_LvRoutes);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = m_LvRoutes.getLayoutParams();
			params.height = totalHeight
					+ (m_LvRoutes.getDividerHeight() * (m_LvRoutes.getCount() - 1));
			m_LvRoutes.setLayoutParams(params);
			// scroll to top
			m_Scroll.scrollTo(0, 0);
		}
	}

	// 加入线迷
	protected class ProcessAttendRouteGroup extends
			AbstractAsyncTask<String, Boolean> {
		public ProcessAttendRouteGroup(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		RouteGroup group;

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the group id passed to execute from the route row.
			group = m_SnsService.attendRouteGroup(params[0]);
			return group != null;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			group.markTimestamp();

			Intent intent = new Intent(CoachRoutesActivity.this,
					XianquanActivity.class);
			// The joined group is opened with ask_att set to true.
			intent.putExtra("object", group.getPersistenceId().getId());
			intent.putExtra("ask_att", true);
			startActivity(intent);
		}
	}

	// 获取规划建议
	protected class ProcessTrafficGuide extends
			AbstractAsyncTask<String, Boolean> {
		public ProcessTrafficGuide(Activity activity, String msg) {
			super(activity, msg, true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The result is stored directly in the activity field, which initPage then reads on
			// the UI thread.
			m_TrafficGuide = m_TrafficService.tryGetTafficGuide(m_Start,
					m_StStation.getGisStation(), m_DtStation.getGisStation(),
					m_Dest);
			return m_TrafficGuide != null;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			initPage();
		}
	}

}
