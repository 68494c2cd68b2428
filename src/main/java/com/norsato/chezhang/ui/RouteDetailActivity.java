/*
 * Shows the details of one route: its name, distance and travel time, price, tags, star score, a
 * card each for the start and end station, the list of stops and the vehicles that serve it.
 * onCreate either loads the route over the network with ProcessLoadRoute or reads it from the
 * local persister. initPage runs only once m_Route is set, and it binds the views and fills every
 * section, so all the fill helpers assume a non-null route. Station images and vehicles load in
 * background tasks whose callbacks write back into the views. A BROADCAST_UPDATEROUTEDETAIL
 * broadcast reloads the vehicles and re-fetches both stations.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.CommunityVehicle;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.ListButtonDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Listens to clicks on its own views and to item choices from the ListButtonDialog instances that
 * onCreateDialog builds.
 */
public class RouteDetailActivity extends FragmentBaseActivity implements View.OnClickListener, ListButtonDialog.OnDialogItemClick {
	/**
	 * Action that other components broadcast to make an open detail page reload its vehicles and
	 * stations.
	 */
	public static final String BROADCAST_UPDATEROUTEDETAIL = "broadcast_updateroutedetail";
	private LayoutInflater m_Inflater;
	private TextView m_TvRoutename;
	private TextView m_TvCost;
	private TextView m_TvPrice;
	private TextView m_TvNobus;
	/**
	 * Each child is expected to be an ImageView that initScore paints as a full or empty star.
	 */
	private ViewGroup m_GPMaks;
	private TextView m_TvSpecial;
	private Button m_BtnComplete;
	private View m_VScore;
	private ListView m_LvRoute;
	private ListView m_LvBues;
	private ImageView m_BtnShare;
	/**
	 * Comes from the "object" extra; it is sent to the network when loadNeeded is set and
	 * otherwise used as the local persister key.
	 */
	private String m_ObjectId;
	/**
	 * ProcessLoadRoute replaces this whole route, and ProcessStation swaps its start and end
	 * stations in place.
	 */
	private Route m_Route;
	private TrafficService m_TrafficService;
	/**
	 * Assigned only in ProcessBuses.onSuccess, together with handing the same list to the adapter.
	 */
	private List<CommunityVehicle> m_Buses;
	private BusAdapter m_BusAdapter;
	/**
	 * POI ids open the location menu for the start or end station, and HOTLINE ids list that
	 * station's phone numbers; onCreateDialog and onDialogItemClick both branch on these four
	 * values.
	 */
	private final int DIALOG_POI_START = 1;
	private final int DIALOG_POI_END = 2;
	private final int DIALOG_HOTLINE_START = 3;
	private final int DIALOG_HOTLINE_END = 4;
	/**
	 * Image attached to the WeChat share; it is set just before every send, from the downloaded
	 * share image or from the bundled icon.
	 */
	private Bitmap m_ShareBm = null;
	/**
	 * Holds the start and end station cards, which updateStation clears and rebuilds.
	 */
	private ViewGroup m_Content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_TrafficService = m_DataSource.getService(TrafficService.class);
		setContentView(R.layout.route_detail);
		// The header's right view serves as the share button and is also stored in the inherited
		// m_VtitleRight.
		m_BtnShare = (ImageView) (m_VtitleRight = findViewById(R.id.v_headRight));
		m_BtnShare.setImageResource(R.drawable.icon_boss_share);
		m_BtnShare.setOnClickListener(this);
		initHeader(R.string.route_detail, true);
		m_Content = (ViewGroup) findViewById(R.id.content);
		m_Inflater = getLayoutInflater();
		m_Res = getResources();
		// Registered here and unregistered in onBackPressed.
		IntentFilter itf = new IntentFilter(BROADCAST_UPDATEROUTEDETAIL);
		registerReceiver(m_Receiver, itf);
		// 判断是不是要请求网络
		boolean loadNeeded = this.getIntent().getBooleanExtra("loadNeeded", false);
		m_ObjectId = this.getIntent().getStringExtra("object");
		// In the network case the page stays empty until ProcessLoadRoute succeeds and calls
		// initPage, or fails and finishes the page.
		if (loadNeeded) {
			(new ProcessLoadRoute()).execute(m_ObjectId);
		} else {
			m_Route = m_DataSource.getPersister(Route.class).get(m_ObjectId);
			// A route missing from local storage closes the page at once with the exit animation
			// instead of showing empty views.
			if (m_Route == null) {
				this.finish();
				showAnimationOut();
			} else {
				initPage();
			}
		}
	}

	/**
	 * The views are bound first, because every fill step below writes into them and loadBuses
	 * attaches its adapter to m_LvBues.
	 */
	private void initPage() {
		m_BtnComplete = (Button) findViewById(R.id.btn_complete);
		m_LvRoute = (ListView) findViewById(R.id.lv_route);
		m_TvRoutename = (TextView) findViewById(R.id.tv_routename);
		m_TvCost = (TextView) findViewById(R.id.tv_cost);
		m_TvPrice = (TextView) findViewById(R.id.tv_price);
		m_GPMaks = (ViewGroup) findViewById(R.id.ll_ch_marks);
		m_TvSpecial = (TextView) findViewById(R.id.tv_special);
		m_LvBues = (ListView) findViewById(R.id.lv_bues);
		m_VScore = findViewById(R.id.v_score);
		m_TvNobus = (TextView) findViewById(R.id.tv_nobus);
		m_VScore.setOnClickListener(this);
		m_BtnComplete.setOnClickListener(this);

		initRouteData();
		initScore();
		updateStation();
		initRoutestation();
		loadBuses();
	}

	/**
	 * Clearing first lets a refresh from ProcessStation replace the two cards rather than append a
	 * second pair.
	 */
	private void updateStation() {
		m_Content.removeAllViews();
		initStation(m_Route.getStStation(), "出发站点", DIALOG_HOTLINE_START, DIALOG_POI_START);
		initStation(m_Route.getEndStation(), "终点站点", DIALOG_HOTLINE_END, DIALOG_POI_END);
	}

	/**
	 * Skips the whole refresh when offline; ProcessStation checks the network again before each
	 * request.
	 */
	private void loadStation() {
		if (!hasNoNet()) {
			(new ProcessStation()).execute();
		}
	}

	/**
	 * The adapter is made once and then reused, so later broadcasts only start a new ProcessBuses.
	 */
	private void loadBuses() {
		if (m_BusAdapter == null) {
			m_BusAdapter = new BusAdapter();
			m_LvBues.setAdapter(m_BusAdapter);
		}
		new ProcessBuses().execute();
	}

	/**
	 * Builds the cost line as HTML, a grey label before each value: mileage first, then travel
	 * time.
	 */
	private void initRouteData() {
		m_TvRoutename.setText(Misc.toString(m_Route.getRouteName()));
		String mileage = PageHelp.formatMileage(m_Route.getMileage());
		if (!Misc.isEmpty(mileage)) {
			mileage = "<font color='#9f9f9f'>" + "全程约" + "</font>" + mileage;
		}
		// The maximum time cost is used, and the minimum only when the maximum formats to an empty
		// string.
		String costtime = PageHelp.min2DHM(m_Route.getMaxTimeCost());
		if (Misc.isEmpty(costtime)) {
			costtime = PageHelp.min2DHM(m_Route.getMinTimeCost());
		}
		if (!Misc.isEmpty(costtime)) {
			// The " | " separator is added only when there is mileage text, so "12km" and "1h"
			// become mileage, separator, time, while time alone has no leading separator.
			costtime = (Misc.isEmpty(mileage) ? "" : " | ") + "<font color='#9f9f9f'>" + "耗时约" + "</font>" + costtime;
		}
		mileage = mileage + costtime;
		// With neither value the whole line is hidden.
		if (Misc.isEmpty(mileage)) {
			m_TvCost.setVisibility(View.GONE);
		} else {
			m_TvCost.setText(Html.fromHtml(mileage));
		}

		// Price starts hidden and is shown only when some text is written to it.
		m_TvPrice.setVisibility(View.GONE);
		StringBuilder sb;
		// Equal prices are shown once and only when positive, so 0 and 0 keep it hidden. Different
		// prices with both positive show "min~max". Otherwise only the one positive side is shown,
		// so 0 and 20 show just 20.
		if (m_Route.getMinPrice() == m_Route.getMaxPrice()) {
			if (m_Route.getMinPrice() > 0) {
				m_TvPrice.setText(PageHelp.showPrice(PageHelp.formatFee(m_Route.getMinPrice())));
				m_TvPrice.setVisibility(View.VISIBLE);
			}
		} else {
			sb = new StringBuilder();
			if (m_Route.getMinPrice() > 0 && m_Route.getMaxPrice() > 0) {
				sb.append(PageHelp.showPrice(PageHelp.formatFee(m_Route.getMinPrice()))).append("~").append(PageHelp.showPrice(PageHelp.formatFee(m_Route.getMaxPrice())));
			} else if (m_Route.getMinPrice() > 0) {
				sb.append(PageHelp.showPrice(PageHelp.formatFee(m_Route.getMinPrice())));
			} else {
				sb.append(PageHelp.showPrice(PageHelp.formatFee(m_Route.getMaxPrice())));
			}
			m_TvPrice.setText(sb.toString());
			m_TvPrice.setVisibility(View.VISIBLE);
		}
		
		// Tags are joined with "、" and none after the last one, so a, b, c becomes "a、b、c"; with
		// no tags the text and its row are hidden.
		String[] tags = m_Route.getTags();
		if (tags != null && tags.length > 0) {
			sb = new StringBuilder();
			int length = tags.length;
			for (int i = 0; i < length; i++) {
				sb.append(tags[i]);
				if (i != length - 1) {
					sb.append("、");
				}
			}
			m_TvSpecial.setText(sb.toString());
			findViewById(R.id.lv_special_tags).setVisibility(View.VISIBLE);
		} else {
			m_TvSpecial.setVisibility(View.GONE);
			findViewById(R.id.lv_special_tags).setVisibility(View.GONE);
		}
	}

	/**
	 * Score counts in tenths of a star, and a remainder of 5 or more rounds up to one extra star.
	 * Score 37 gives post 3 and nagt 7, so stars 0 to 2 are full, star 3 is full because 7 >= 5
	 * and 3 <= 3, and the rest are empty. Score 34 gives three full stars. A negative score
	 * becomes 0, so every star is empty.
	 */
	private void initScore() {
		int scores = m_Route.getScore();
		if (scores <= 0) {
			scores = 0;
		}
		int post = scores / 10;
		int nagt = scores % 10;
		ImageView iv;
		for (int i = 0; i < m_GPMaks.getChildCount(); i++) {
			iv = (ImageView) m_GPMaks.getChildAt(i);
			if (i < post) {
				iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
			} else if (nagt >= 5 && i <= post) {
				iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_all));
			} else {
				iv.setImageDrawable(m_Res.getDrawable(R.drawable.star_null));
			}
		}
	}

	/**
	 * Inflates one station card into m_Content; a null station adds nothing. The two ids choose
	 * which hotline and location dialogs the card opens.
	 */
	private void initStation(final StationInRoute st, String title, final int hotlinedialogid, final int addressdalogid) {
		if (st != null) {
			View view = m_Inflater.inflate(R.layout.route_detail_stationinfo, null);
			m_Content.addView(view);
			((TextView) view.findViewById(R.id.tv_st_title)).setText(title);
			((TextView) view.findViewById(R.id.tv_st_stationname)).setText(st.getName());
			String garde = StationInRoute.showGrade(st.getGrade());
			if (!Misc.isEmpty(garde)) {
				((TextView) view.findViewById(R.id.tv_st_stationgrade)).setText("(" + garde + ")");
			}
			// An empty address still gets placeholder text, but the view is then hidden.
			String address = Misc.toString(st.getAddress());
			boolean noAddress = Misc.isEmpty(address);
			address = "地址：" + (noAddress ? "地址不详" : address);
			TextView tvaddress = ((TextView) view.findViewById(R.id.tv_st_address));
			tvaddress.setText(address);
			if (noAddress) {
				hideView(tvaddress);
			}
			// With no address or no map point the trailing icon is removed and the address is not
			// clickable; otherwise a tap opens the location menu.
			if (noAddress || st.getPoint() == null) {
				tvaddress.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				tvaddress.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(addressdalogid);
					}
				});
			}
			final TextView tvphone = ((TextView) view.findViewById(R.id.tv_st_phone));
			final String[] phones = st.getServeLines();
			// Only the first number is shown. With one number a tap dials it directly, and with
			// several a tap opens the dialog that lists all of them. A null or empty array hides
			// the row.
			if (phones != null) {
				if (phones.length > 0) {
					tvphone.setText("电话：" + phones[0]);
					tvphone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (phones.length > 1) {
								showDialog(hotlinedialogid);
							} else {
								PageHelp.toDial(RouteDetailActivity.this, phones[0]);
							}
						}
					});
				} else {
					tvphone.setVisibility(View.GONE);
				}
			} else {
				tvphone.setVisibility(View.GONE);
			}

			String service = Misc.toString(st.getServeDescrip());
			service = "服务：" + (Misc.isEmpty(service) ? "暂无服务详情" : service);
			((TextView) view.findViewById(R.id.tv_st_service)).setText(service);

			String intro = Misc.toString(st.getDescription());
			if (Misc.isEmpty(intro)) {
				intro = "暂无站场介绍";
			}
			final TextView msg = ((TextView) view.findViewById(R.id.tv_st_msg));
			((TextView) view.findViewById(R.id.tv_st_intro)).setText(intro);
			ImageView iv = ((ImageView) view.findViewById(R.id.iv_st_stationimage));
			// With an image id the message text stays visible while ProcessBusImage loads. Without
			// one the no-picture prompt is shown at once.
			if (!Misc.isEmpty(st.getDefaultImage())) {
				loadImage(iv, st, msg);
			} else {
				showNopic(msg);
			}

			view.findViewById(R.id.v_imgparent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RouteDetailActivity.this, StationImagesActivity.class);
					// The station is timestamped and flushed before its persistence id goes into
					// the "object" extra of the images screen.
					st.markTimestamp();
					st.flush();
					intent.putExtra("object", st.getPersistenceId().getId());
					startActivity(intent);
				}
			});

			TextView imgnumber = ((TextView) view.findViewById(R.id.tv_intro_imgnum));
			imgnumber.setText(Misc.toString(st.getImageNum()));
		}
	}

	/**
	 * When the route has no stop stations the list falls back to just the start and end names.
	 */
	private void initRoutestation() {
		List<String> stopStations;
		String[] stations = m_Route.getStopStations();
		if (stations == null || stations.length == 0) {
			stopStations = new ArrayList<String>();
			stopStations.add(m_Route.getStStation().getName());
			stopStations.add(m_Route.getEndStation().getName());
		} else {
			// Arrays.asList returns a fixed-size list backed by the array, which is enough because
			// the adapter only reads it.
			stopStations = Arrays.asList(stations);
		}
		StopStationAdapter adapter = new StopStationAdapter();
		adapter.setData(stopStations);
		m_LvRoute.setAdapter(adapter);
		ViewGroup.LayoutParams params = m_LvRoute.getLayoutParams();
		// 这是50是每条item的高度
		params.height = PageHelp.dip2px(this.getMetrics(), 50) * stopStations.size();
		m_LvRoute.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		// The score view opens the comment list, the share icon shares to WeChat, and the complete
		// button opens the feedback screen for this route.
		if (m_VScore == v) {
			m_Route.markTimestamp();
			Intent intent = new Intent(this, RouteCommentListActivity.class);
			intent.putExtra("unite_id", m_Route.getPersistenceId().getId());
			startActivity(intent);
		} else if (m_BtnShare == v) {
			BuyApplication by = getBuyApplication();
			final SendToWX wx = by.getSendToWX();
			// Without a usable WeChat the user gets a message and nothing is shared.
			if (!wx.checkWX()) {
				showmsg("未安装微信，或微信版本不支持分享到朋友圈");
				return;
			}
			String imgid = m_Route.getShareImage();
			// With no share image id the bundled icon is sent at once; otherwise the image loads
			// in the background and send runs from onloaded.
			if (Misc.isEmpty(imgid)) {
				m_ShareBm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_xq);
				send(wx);
			} else {
				AsyncImage ai = new AsyncImage(this, imgid);
				ai.setListener(new AsyncImage.OnAsyncListener() {
					@Override
					public Bitmap asyncImage(Object... obj) {
						String id = (String) obj[0];
						// Uses the same "big"+id cache key as ProcessBusImage, so the two share
						// cache entries. It downloads only on a cache miss while online and caches
						// whatever comes back.
						String key = "big" + id;
						Bitmap bmp = getCache(key);
						if (bmp == null && !hasNoNet()) {
							bmp = m_SystemService.loadImage(id, id, hasNoNet());
							putCache(key, bmp);
						}
						return bmp;
					}

					@Override
					public void onloaded(Bitmap bitmap, Object... obj) {
						if (bitmap != null) {
							m_ShareBm = bitmap;
						} else {
							// A failed load falls back to the bundled icon, so the share still
							// goes out.
							m_ShareBm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_xq);
						}
						send(wx);
					}

				});
				ai.execute();
			}
		} else if (m_BtnComplete == v) {
			Intent intent = new Intent(this, RouteFeedbackActivity.class);
			intent.putExtra("object", m_Route.getPersistenceId().getId());
			startActivity(intent);
		}
	}

	/**
	 * Hides the image and shows the message while loading; ProcessBusImage swaps them when it
	 * finishes.
	 */
	private void loadImage(ImageView view, Object obj, TextView tv) {
		view.setVisibility(View.GONE);
		tv.setVisibility(View.VISIBLE);
		(new ProcessBusImage(view, obj, tv)).execute();
	}

	/**
	 * A 25dp top padding and a drawable above the text together form the no-picture placeholder.
	 */
	private void showNopic(TextView tv) {
		tv.setPadding(0, PageHelp.dip2px(getMetrics(), 25), 0, 0);
		tv.setText("暂无图片，点击立即上传");
		Drawable drawable = m_Res.getDrawable(R.drawable.bg_nopic);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}

	/**
	 * Loads the default image of a CommunityVehicle or StationInRoute; any other object yields
	 * null and so the placeholder.
	 */
	private class ProcessBusImage extends AsyncTask<Void, Integer, Bitmap> {
		private ImageView view;
		private Object obj;
		private TextView tv;

		public ProcessBusImage(ImageView view, Object obj, TextView tv) {
			this.view = view;
			this.obj = obj;
			this.tv = tv;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// The offline state is passed as the third argument of loadImage.
			boolean useCache = RouteDetailActivity.this.hasNoNet();
			Bitmap bmp = null;
			if (obj instanceof CommunityVehicle) {
				CommunityVehicle vh = (CommunityVehicle) obj;
				// The cache is checked first under "big"+id; a download happens only on a miss
				// with a non-null id, and its result is cached.
				String key = "big" + vh.getDefaultImage();
				bmp = getCache(key);
				if (bmp == null && vh.getDefaultImage() != null) {
					bmp = m_SystemService.loadImage(vh.getDefaultImage(), vh.getDefaultImage(), useCache);
					putCache(key, bmp);
				}
			} else if (obj instanceof StationInRoute) {
				StationInRoute vh = (StationInRoute) obj;
				String key = "big" + vh.getDefaultImage();
				bmp = getCache(key);
				if (bmp == null && vh.getDefaultImage() != null) {
					bmp = m_SystemService.loadImage(vh.getDefaultImage(), vh.getDefaultImage(), useCache);
					putCache(key, bmp);
				}
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			// Views are touched only while the task is not cancelled and the activity is alive.
			if (!isCancelled() && !RouteDetailActivity.this.isFinishing() && !RouteDetailActivity.this.isDestroyed()) {
				if (result != null) {
					view.setImageBitmap(result);
					view.setVisibility(View.VISIBLE);
					tv.setVisibility(View.GONE);
				} else {
					showNopic(tv);
				}
			}
		}
	}

	/**
	 * Activity calls this once per id and then reuses the dialog, so a hotline list holds the
	 * numbers of the station at the time it was first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_POI_START:
		case DIALOG_POI_END: {
			ListButtonDialog dialog = new ListButtonDialog(this, id);
			// The button order sets the positions that onDialogItemClick handles: 0 for the map, 1
			// for the route plan, 2 for nearby transit.
			dialog.addButton("看看站点的位置", "看看怎么去这个站点", "看看站点周边公交地铁");
			dialog.setOnDialogItemClickListener(this);
			return dialog.create_2();
		}
		case DIALOG_HOTLINE_START:
		case DIALOG_HOTLINE_END: {
			ListButtonDialog dialog = new ListButtonDialog(this, id);
			dialog.setOnDialogItemClickListener(this);
			dialog.addButton(id == DIALOG_HOTLINE_START ? m_Route.getStStation().getServeLines() : m_Route.getEndStation().getServeLines());
			return dialog.create_2();
		}
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onDialogItemClick(int dialogId, int position) {
		switch (dialogId) {
		case DIALOG_POI_START:
		case DIALOG_POI_END: {
			StationInRoute si;
			if (dialogId == DIALOG_POI_START) {
				si = m_Route.getStStation();
			} else {
				si = m_Route.getEndStation();
			}
			if (position == 0) {
				Intent intent = new Intent(this, CommonPoiMapActivity.class);
				si.markTimestamp();
				si.flush();
				intent.putExtra("object", si.getPoint());
				intent.putExtra("stationName", si.getName());
				startActivity(intent);
			} else if (position == 1) {
				Intent intent = new Intent(this, TrafficPlanActivity.class);
				si.markTimestamp();
				si.flush();
				// The GIS station name is preferred, and the plain station name is used when it is
				// empty.
				intent.putExtra("object", Misc.isEmpty(si.getGisStation()) ? si.getName() : si.getGisStation());
				startActivity(intent);
			} else if (position == 2) {
				Intent intent = new Intent(this, CoursesActivity.class);
				si.markTimestamp();
				si.flush();
				intent.putExtra("object", Misc.isEmpty(si.getGisStation()) ? si.getName() : si.getGisStation());
				startActivity(intent);
			}
		}
			break;
		case DIALOG_HOTLINE_START:
		case DIALOG_HOTLINE_END: {
			StationInRoute si = (dialogId == DIALOG_HOTLINE_START) ? m_Route.getStStation() : m_Route.getEndStation();
			// Position indexes the serve-line array in the same order the numbers were added as
			// buttons.
			PageHelp.toDial(this, si.getServeLines()[position]);
		}
			break;
		default:
			break;

		}
	}

	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored once the page is finishing or destroyed.
			if (!isFinishing() && !isDestroyed()) {
				loadBuses();
				loadStation();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Unregistering a receiver that is not registered throws, so any failure is only logged
		// and back navigation still goes on.
		try {
			unregisterReceiver(m_Receiver);
		} catch (Exception e) {
			BuyApplication._Logger.error("重新加载线路更新图片的广播接收器取消注册失败", e);
		}
		super.onBackPressed();
	}

	private class StopStationAdapter extends BaseAdapter {
		/**
		 * Starts as an empty list so getCount is 0 before setData; a null list passed to setData
		 * is ignored.
		 */
		private List<String> list = Collections.emptyList();

		public void setData(List<String> list) {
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
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			Holder hd;
			if (cv == null) {
				cv = m_Inflater.inflate(R.layout.route_detail_routeitem, null);
				hd = new Holder(cv);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			hd.initdata(position);
			return cv;
		}

		private class Holder {
			ViewGroup pre;
			TextView name;

			public Holder(View cv) {
				pre = ((ViewGroup) cv.findViewById(R.id.v_pre));
				name = ((TextView) cv.findViewById(R.id.tv_name));
			}

			/**
			 * Row views are reused, so the line segment is cleared and the background reset on
			 * every bind. Row 0 reads "从 X 出发" with the top segment. The last row reads "抵达 X"
			 * with the bottom segment and a transparent background. Middle rows show just the
			 * name. A single stop is drawn as a start row.
			 */
			public void initdata(int position) {
				pre.removeAllViews();
				StringBuffer sb = new StringBuffer();
				String info = list.get(position);
				name.setBackgroundResource(R.drawable.style_bg_solid_bottom);
				if (position == 0) {
					sb.append("从	").append(info).append("	出发");
					m_Inflater.inflate(R.layout.routestaion_item_line_top, pre);
				} else if (position == getCount() - 1) {
					sb.append("抵达	").append(info);
					m_Inflater.inflate(R.layout.routestation_item_line_bottom, pre);
					name.setBackgroundColor(Color.TRANSPARENT);
				} else {
					sb.append(info);
					m_Inflater.inflate(R.layout.routestation_item_line_mid, pre);
				}
				name.setText(sb.toString());
			}
		}
	}

	private void send(final SendToWX wx) {
		// The share link carries the route's remote id and the current formatted time, and the
		// title is the route name with a suffix.
		wx.sendWebPage(m_ShareBm, "http://share.example/sns/wxshare/route.jspx?id=" + m_Route.getPersistenceId().getRemoteId() + "&date=" + PageHelp.formatLongTime(new Date()), m_Route.getRouteName() + "的详细介绍", "我发现线圈客户端里面有这条线路的详细介绍哦，大家也来看看吧！", true);
	}

	private class BusAdapter extends BaseAdapter {
		/**
		 * Like StopStationAdapter, it starts empty and ignores a null list.
		 */
		private List<CommunityVehicle> buslist = Collections.emptyList();

		public void setData(List<CommunityVehicle> buslist) {
			if (buslist != null) {
				this.buslist = buslist;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return buslist.size();
		}

		@Override
		public CommunityVehicle getItem(int position) {
			return buslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			final CommunityVehicle vh = buslist.get(position);
			Holder holder;
			// Only the first inflation creates a Holder; recycled rows are rebound, and the image
			// load starts again on every bind.
			if (cv == null) {
				holder = new Holder();
				cv = m_Inflater.inflate(R.layout.route_detail_busitem, null);
				holder.busname = (TextView) cv.findViewById(R.id.tv_busname);
				holder.image = (ImageView) cv.findViewById(R.id.iv_st_stationimage);
				holder.imgnum = (TextView) cv.findViewById(R.id.tv_intro_imgnum);
				holder.busservice = (TextView) cv.findViewById(R.id.tv_busservice);
				cv.setTag(holder);
				holder.msg = (TextView) cv.findViewById(R.id.tv_st_msg);
				holder.imgParent = cv.findViewById(R.id.v_imgparent);
			} else {
				holder = (Holder) cv.getTag();
			}
			if (!Misc.isEmpty(vh.getDefaultImage())) {
				loadImage(holder.image, vh, holder.msg);
			} else {
				showNopic(holder.msg);
			}
			holder.imgnum.setText(Misc.toString(vh.getImageNum()));
			holder.busname.setText(vh.getModel());
			holder.busservice.setText(vh.getDescr());
			holder.imgParent.findViewById(R.id.v_imgparent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RouteDetailActivity.this, BusImagesActivity.class);
					vh.markTimestamp();
					vh.flush();
					intent.putExtra("object", vh.getPersistenceId().getId());
					startActivity(intent);
				}
			});
			return cv;
		}

		private class Holder {
			TextView busname;
			TextView busservice;
			ImageView image;
			TextView imgnum;
			TextView msg;
			View imgParent;
		}
	}

	private class ProcessBuses extends AbstractAsyncTask<Integer, Void> {
		List<CommunityVehicle> list;

		public ProcessBuses(Activity activity, String msg, boolean isDialog, boolean cancelOnBackPressed) {
			super(activity, msg, isDialog, cancelOnBackPressed);
		}

		public ProcessBuses() {
			// Runs with no progress dialog and is not cancelled by the back key.
			this(RouteDetailActivity.this, null, false, false);
		}

		@Override
		protected Boolean doInBackground(final Integer... params) {
			list = m_Route.loadVehicle(false);
			// The result is true only when at least one vehicle came back.
			return list != null && list.size() > 0 ? true : false;
		}

		@Override
		protected void onSuccess() {
			findViewById(R.id.lv_vehicle).setVisibility(View.VISIBLE);
			m_Buses = list;
			m_LvBues.setVisibility(View.VISIBLE);
			m_TvNobus.setVisibility(View.GONE);
			m_BusAdapter.setData(m_Buses);
			// Each row is inflated and measured with unspecified specs, then the heights are
			// summed with a divider between rows, so 3 rows of 80px with a 1px divider give 242px.
			int totalHeight = 0;
			for (int i = 0; i < m_BusAdapter.getCount(); i++) {
				View listItem = m_BusAdapter.getView(i, null, m_LvBues);
				listItem.measure(0, 0);  // 计算子项View 的宽高  
				totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度  
			}
			ViewGroup.LayoutParams params = m_LvBues.getLayoutParams();
			params.height = totalHeight + m_LvBues.getDividerHeight() * (m_BusAdapter.getCount() - 1);
			m_LvBues.setLayoutParams(params);
		}
	}

	private class ProcessLoadRoute extends AbstractAsyncTask<String, String> {
		public ProcessLoadRoute() {
			// Shows a progress dialog with a loading message while the route loads.
			super(RouteDetailActivity.this, "线路数据加载中", true, false);
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			// The loaded route is stored straight into m_Route from the background thread, and
			// onSuccess and initPage then read it.
			m_Route = m_TrafficService.loadRouteMsg(params[0]);
			return m_Route != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			m_Route.markTimestamp();
			initPage();
		}

		@Override
		protected void onFailure() {
			showmsg("线路数据加载失败！");
			RouteDetailActivity.this.finish();
		}
	}

	/**
	 * Fetches fresh start and end stations by their remote ids and swaps each one into the route
	 * when it comes back.
	 */
	private class ProcessStation extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... result) {
			boolean needrefresh = false;
			if (!hasNoNet()) {
				StationInRoute ss = m_TrafficService.loadStationMsg(m_Route.getStStation().getPersistenceId().getRemoteId());
				if (ss != null) {
					m_Route.setStStation(ss);
					m_Route.markTimestamp();
					needrefresh = true;
				}
			}
			if (!hasNoNet()) {
				StationInRoute ds = m_TrafficService.loadStationMsg(m_Route.getEndStation().getPersistenceId().getRemoteId());
				if (ds != null) {
					m_Route.setEndStation(ds);
					m_Route.markTimestamp();
					needrefresh = true;
				}
			}
			return needrefresh ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The station cards are rebuilt only when needExcute accepts this task and at least
			// one station was replaced.
			if (needExcute(this) && result) {
				updateStation();
			}
		}
	}
}
