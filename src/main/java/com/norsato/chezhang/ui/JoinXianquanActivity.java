/*
 * Shows the join screen, filling it first from data saved on the device and then from a chain of
 * background loads. onCreate draws the stored ad images and stored recommended route groups. It
 * then starts the chain: update check, then ads, then the location lookup if needed, then orders,
 * then recommendations. Each step runs on a new thread started by startOperation and posts a
 * Message whose what is the operation code. m_Handler draws the result on the UI thread and starts
 * the next step. Ad images and user icons load through the AsyncImage callbacks asyncImage and
 * onloaded, and ad images are also saved to external storage with a 12-hour expiry.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.advertise.Advertise;
import com.norsato.chezhang.advertise.AdvertiseService;
import com.norsato.chezhang.sns.PromoXianQuan;
import com.norsato.chezhang.sns.RecommendXianQuan;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.ui.background.AsyncImage.OnAsyncListener;
import com.norsato.chezhang.user.User;
import com.norsato.gis.EarthPoint;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.Persister;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.FindLocation.LocationListener;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.MyTabActivity.SubActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.AlertDialog.OnPositiveClickListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SubActivity receives tab-host dispatches, OnClickListener handles the header and search buttons,
 * LocationListener receives the result of getPoi, and OnAsyncListener serves both image kinds that
 * AsyncImage loads.
 */
public class JoinXianquanActivity extends MyTabActivity implements
		SubActivity, OnClickListener, LocationListener, OnAsyncListener {

	private AdvertiseService m_AdvertiseService;
	private SnsService m_SnsService;

	private LayoutInflater m_Inflater;

	private ViewGroup m_VGroupAds, m_Orders, m_BackRecommend, m_YouLike,
			m_MostFavorable, m_MostFresh;
	private ImageButton m_BtnHelper;
	private TextView m_BtnRoles, m_BtnSearchXq;
	private ImageView m_BtnScanQRC;
	/**
	 * Set once the receiver is registered in onCreate, so onDestroy unregisters it at most once.
	 */
	private boolean m_HasResgisterReciver = false;

	/**
	 * The operation codes double as Message.what values, so m_Handler can tell which step
	 * finished.
	 */
	private final int OPERATION_CHECKUPDATE = 1;
	private final int OPERATION_ADS = 2;
	private final int OPERATION_RECOMMENDS = 3;
	private final int OPERATION_ORDERS = 4;
	/**
	 * Shared with the worker thread: run() reads this field when the thread runs, not when it is
	 * created.
	 */
	private int m_CurrentOP = OPERATION_CHECKUPDATE;
	/**
	 * Put into Message.arg1; an arg1 left at its default of 0 reads as FAIL.
	 */
	private int OK = 1;
	private int FAIL = 0;
	private Thread m_Thread;
	private String m_NewVersionUrl;
	/**
	 * Starts at construction time, so onResume repeats the update check only after an hour has
	 * passed.
	 */
	private long m_LastCheckTime = System.currentTimeMillis();
	private EarthPoint m_EP;
	/**
	 * Preference key for when a network ad-image fetch last started; getPicFile measures file age
	 * against it.
	 */
	private static final String LAST_LOADIMG_TIME = "last_loadimg_time";

	/**
	 * Set when the rules link is tapped; onResume then hides that link for good.
	 */
	public static final String HAS_CLICK_QUESTION = "has_click_question";
	/**
	 * Ad image ids joined by ";" and written by makeLocalAds; getLocalAds splits them to draw
	 * banners before the network answers.
	 */
	public static final String ADVERTISE_LIST = "advertise_list";
	/**
	 * JSON object with the arrays backs, likes, promos and news, each holding local route group
	 * ids.
	 */
	public static final String RECOMMEND_GROUP_LIST = "recommend_group_list";
	/**
	 * Broadcast action that makes m_Receiver refresh orders and recommendations.
	 */
	public static final String BROADCAST_UPDATE_RECOMMEND="update_recommend";

	/**
	 * One animation instance shared by every price and promo spinner that setViews starts.
	 */
	private Animation ani;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The views must exist before initViews, getLocalRecommend and getLocalAds look them up.
		this.setContentView(R.layout.join_xianquan);

		m_AdvertiseService = m_DataSource
				.getService(AdvertiseService.class);
		m_SnsService = m_DataSource.getService(SnsService.class);
		this.m_VtitleRight = m_BtnHelper = (ImageButton) findViewById(R.id.v_headRight);
		m_BtnHelper.setImageDrawable(this.getResources().getDrawable(
				R.drawable.style_btn_helper));
		ani = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		m_Inflater = this.getLayoutInflater();

		m_Sp = getSharedPreferences("share_value",
				Context.MODE_PRIVATE);
		this.initHeader("加入线圈", false);

		initViews();
		// The stored recommendations and ads are drawn before any network call, so the screen is
		// not empty while the chain runs.
		getLocalRecommend();
		getLocalAds();
		registerReceiver(m_Receiver, new IntentFilter(BROADCAST_UPDATE_RECOMMEND));
		m_HasResgisterReciver=true;

		// Starts the network chain; every later step is started by m_Handler once the previous
		// step reports back.
		startOperation(OPERATION_CHECKUPDATE);
	}

	public void initViews() {
		m_BtnHelper.setOnClickListener(this);

		m_BtnSearchXq = (TextView) findViewById(R.id.tv_searchxq);
		m_BtnScanQRC = (ImageView) findViewById(R.id.iv_scanrqc);
		m_BtnRoles = (TextView) findViewById(R.id.tv_roles);

		m_BtnSearchXq.setOnClickListener(this);
		m_BtnScanQRC.setOnClickListener(this);
		m_BtnRoles.setOnClickListener(this);

		m_VGroupAds = (ViewGroup) findViewById(R.id.v_ads);
		m_Orders = (ViewGroup) findViewById(R.id.v_orders);

		m_BackRecommend = (ViewGroup) findViewById(R.id.v_back_recommend);
		m_YouLike = (ViewGroup) findViewById(R.id.v_you_like);
		m_MostFavorable = (ViewGroup) findViewById(R.id.v_most_favorable);
		m_MostFresh = (ViewGroup) findViewById(R.id.v_most_fresh);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The rules link stays visible until it has been tapped once.
		m_BtnRoles.setVisibility(m_Sp.getBoolean(HAS_CLICK_QUESTION, false) ? View.GONE
				: View.VISIBLE);

		long cur = System.currentTimeMillis();
		// 60 * 60 * 1000 = 3,600,000 ms, so returning to this tab re-checks for updates at most
		// once an hour.
		if (cur - m_LastCheckTime > 60 * 60 * 1000) {
			m_LastCheckTime = cur;
			startOperation(OPERATION_CHECKUPDATE);
		}
		// A failed ads step is retried first, because it leads on to orders and then
		// recommendations anyway. Otherwise a failed recommendations step is retried by restarting
		// from orders, which is followed by recommendations.
		if (m_loadAdsFail) {
			startOperation(OPERATION_ADS);
		} else if (m_loadFail) {
			startOperation(OPERATION_ORDERS);
		}
	}

	/**
	 * Looks up the location with accuracy 5000. Both onfind and oncanceled continue the chain with
	 * the orders step, so a failed lookup does not stall it.
	 */
	private void getPoi() {
		FindLocation fl = new FindLocation(this);
		fl.setLoactionListener(this);
		fl.setAccuracy(5000);
		fl.find();
	}

	/**
	 * Rebuilds the order rows sorted by departure time. Sorting changes the passed list itself.
	 * Orders booked on the phone are skipped, and a null or empty list hides the whole section.
	 */
	private void initOrders(List<Order> list) {
		if (list != null && list.size() > 0) {
			showView(m_Orders);
			Collections.sort(list, Order.ORDER_DEPARTIME);
			m_Orders.removeAllViews();
			for (int i = 0; i < list.size(); i++) {
				final Order o = list.get(i);
				if (o.isBookOnPhone()) 
					continue;
				View v = m_Inflater.inflate(R.layout.join_xq_order_item, null);
				TextView goname = (TextView) v.findViewById(R.id.tv_routename);
				TextView gotime = (TextView) v
						.findViewById(R.id.tv_depart_time);

				View vBack = v.findViewById(R.id.v_backcoach);
				TextView view1 = (TextView) v
						.findViewById(R.id.tv_back_routename);
				TextView view2 = (TextView) v
						.findViewById(R.id.tv_back_depart_time);
				Button btn = (Button) v.findViewById(R.id.btn_gotoorder);
				// A one-way order shows a single time. When there is no flow-depart text, the time
				// is the formatted departure time followed by " 发车"; otherwise it is the date, two
				// spaces, and the flow-depart text.
				if (o.getBackCoach() == null) {
					goname.setText(o.getGoCoach().getCoachTitle());
					if (Misc.isEmpty(o.getGoCoach().getFlowDepart())) {
						gotime.setText(PageHelp.formatLongTime(o.getGoCoach()
								.getDepartTime())
								+ " 发车");
					} else {
						gotime.setText(PageHelp.formatDate(o.getGoCoach()
								.getDepartTime())
								+ "  " + o.getGoCoach().getFlowDepart());
					}
				} else {
					// A round trip adds "（双程）" to the title and shows both times in one line as
					// "outbound | return", each formatted by the same rule as a one-way order.
					goname.setText(o.getGoCoach().getCoachTitle() + "（双程）");
					StringBuilder sb = new StringBuilder();
					if (Misc.isEmpty(o.getGoCoach().getFlowDepart())) {
						sb.append(PageHelp.formatLongTime(o.getGoCoach()
								.getDepartTime()));
					} else {
						sb.append(PageHelp.formatDate(o.getGoCoach()
								.getDepartTime())
								+ "  " + o.getGoCoach().getFlowDepart());
					}
					if (Misc.isEmpty(o.getBackCoach().getFlowDepart())) {
						sb.append(" | "
								+ PageHelp.formatLongTime(o.getBackCoach()
										.getDepartTime()));
					} else {
						sb.append(" | "
								+ PageHelp.formatDate(o.getBackCoach()
										.getDepartTime())
								+ "  "
								+ o.getBackCoach().getFlowDepart());
					}

					gotime.setText(sb.toString());
				}
				// The separate return-coach block is always hidden, because the return time is
				// already merged into the departure line.
				hideView(vBack);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// OrderActivity receives the order's remote id, not its local id.
						startActivity(new Intent(JoinXianquanActivity.this,
								OrderActivity.class).putExtra("object", o
								.getPersistenceId().getRemoteId()));
					}
				});

				// Only the row at the list's last index gets a white background.
				if (i == list.size() - 1) {
					v.setBackgroundColor(getResources().getColor(R.color.white));
				}
				m_Orders.addView(v);
			}
		} else {
			hideView(m_Orders);
		}
	}

	/**
	 * Each of the four sections is shown only when its list is non-empty and is hidden otherwise.
	 * A null result leaves every section as it was. Passing false makes setViews fetch the price
	 * and promo for each row.
	 */
	private void initRecommends(RecommendXianQuan xqs) {
		if (xqs != null) {
			if (xqs.getBacks() != null && xqs.getBacks().size() > 0) {
				showView(m_BackRecommend);
				ViewGroup vbacks = (ViewGroup) m_BackRecommend
						.findViewById(R.id.v_backs);
				List<RouteGroup> list = xqs.getBacks();
				setViews(vbacks, list, false);
			} else {
				hideView(m_BackRecommend);
			}
			if (xqs.getLikes() != null && xqs.getLikes().size() > 0) {
				showView(m_YouLike);
				ViewGroup vlikes = (ViewGroup) m_YouLike
						.findViewById(R.id.v_likes);
				List<RouteGroup> list = xqs.getLikes();
				setViews(vlikes, list, false);
			} else {
				hideView(m_YouLike);
			}
			if (xqs.getPromos() != null && xqs.getPromos().size() > 0) {
				showView(m_MostFavorable);
				ViewGroup vfavorables = (ViewGroup) m_MostFavorable
						.findViewById(R.id.v_favorables);
				List<RouteGroup> list = xqs.getPromos();
				setViews(vfavorables, list, false);
			} else {
				hideView(m_MostFavorable);
			}
			if (xqs.getNews() != null && xqs.getNews().size() > 0) {
				showView(m_MostFresh);
				ViewGroup vfreshes = (ViewGroup) m_MostFresh
						.findViewById(R.id.v_freshes);
				List<RouteGroup> list = xqs.getNews();
				setViews(vfreshes, list, false);
			} else {
				hideView(m_MostFresh);
			}
		}
	}

	/**
	 * Replaces parent's rows with at most 5 route groups. When isLocal is false, each row starts a
	 * processPromo fetch with a spinner; when it is true, the price and promo areas are hidden.
	 * Each row's tag is the group's local id, which gpclick reads.
	 */
	private void setViews(ViewGroup parent, List<RouteGroup> list,
			boolean isLocal) {
		parent.removeAllViews();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size() && i < 5; i++) {
				RouteGroup rg = list.get(i);
				View v = m_Inflater.inflate(R.layout.join_xq_rmd_item, null);
				ImageView icon = (ImageView) v.findViewById(R.id.iv_caption);
				TextView name = (TextView) v.findViewById(R.id.tv_name);
				final TextView price = (TextView) v.findViewById(R.id.tv_price);
				final TextView promo = (TextView) v
						.findViewById(R.id.tv_fanspromo);
				final View v_price = v.findViewById(R.id.v_price);
				final View v_promo = v.findViewById(R.id.v_promo);
				name.setText(rg.getName());
				if (!isLocal) {
					final ImageView price_loading = (ImageView) v
							.findViewById(R.id.iv_price_loading);
					final ImageView promo_loading = (ImageView) v
							.findViewById(R.id.iv_promo_loading);
					showView(price_loading, promo_loading);
					price_loading.startAnimation(ani);
					promo_loading.startAnimation(ani);
					new processPromo(this, price, promo, v_price, v_promo,
							price_loading, promo_loading)
							.execute(rg.getPersistenceId().getRemoteId());
				} else {
					hideView(v_price, v_promo);
				}
				User user = rg.getConductor();
				// The icon comes first from the memory cache, keyed by the user's local id. When
				// that misses and there is no network, it comes from the user's stored thumbnail.
				// Failing both, a placeholder is shown and AsyncImage fetches the icon, and
				// onloaded caches it under the same key.
				if (user != null && user.getIconId() != null) {
					Bitmap bmp = getCache(user.getPersistenceId().getId());
					if (bmp == null && hasNoNet()) {
						bmp = user.loadThumbNailIconImage(true);
					}
					if (bmp != null) {
						icon.setImageBitmap(bmp);
					} else {
						icon.setImageResource(R.drawable.unlogin);
						AsyncImage ai = new AsyncImage(this, IMG_ICON, user,
								icon);
						ai.setListener(this);
						ai.execute();
					}
				} else {
					icon.setImageResource(R.drawable.unlogin);
				}
				if (i == list.size() - 1) {
					v.setBackgroundColor(getResources().getColor(R.color.white));
				}
				// The group is stamped on every display, as getListJsonStr also does before
				// flushing.
				rg.markTimestamp();
				v.setTag(rg.getPersistenceId().getId());
				v.setOnClickListener(gpclick);
				parent.addView(v);
			}
		}
	}

	/**
	 * Opens the route group whose local id setViews stored as the row's tag.
	 */
	private OnClickListener gpclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String groupid = (String) v.getTag();
			Intent intent = new Intent(JoinXianquanActivity.this,
					XianquanActivity.class);
			intent.putExtra("object", groupid);
			startActivity(intent);
		}
	};

	/**
	 * Shows up to three banner ads, reusing the banner views that getLocalAds already added. A
	 * null or empty list removes all banners and clears m_AdList, so the click listener never
	 * indexes stale ads.
	 */
	private void initAdsData(List<Advertise> list) {
		if (list != null && list.size() > 0) {
			m_AdList = list;
			// Banner size is the screen width minus 20dp, at a 600:144 ratio. For example, 1020 px
			// wide gives 1020 * 144 / 600 = 244 px tall.
			int width = getMetrics().widthPixels
					- PageHelp.dip2px(getMetrics(), 20);
			LayoutParams framelp = new LayoutParams(width, width * 144 / 600);
			framelp.setMargins(0, 15, 0, 0);
			int i = 0;
			for (; i < list.size() && i < 3; i++) {
				View v = null;
				boolean addto = false;
				// An existing child at index i is reused. Otherwise a new view is inflated and
				// marked addto, which later decides whether its progress view is shown and hidden.
				if (m_VGroupAds != null
						&& m_VGroupAds.getChildCount() - 1 >= i) {
					v = m_VGroupAds.getChildAt(i);
				} else {
					v = m_Inflater.inflate(R.layout.add_top_item, null);
					addto = true;
					m_VGroupAds.addView(v);
				}
				v.setLayoutParams(framelp);
				ImageView img = (ImageView) v.findViewById(R.id.iv_img);
				img.setScaleType(ScaleType.CENTER_CROP);
				Advertise ad = list.get(i);
				// onloaded sets the image tag to 1 after a successful load, so an image that is
				// already loaded is not fetched again. Views drawn by getLocalAds carry no tag, so
				// their image is fetched again.
				int flag = Misc.toInt(Misc.toString(img.getTag()), 0);
				if (flag == 0) {
					View view = v.findViewById(R.id.pb);
					if (addto) {
						view.setVisibility(View.VISIBLE);
					}
					// Only the last ad is flagged, and only its fetch updates LAST_LOADIMG_TIME in
					// asyncImage.
					boolean z = i == list.size() - 1;
					AsyncImage ai = new AsyncImage(this, IMG_TOP,
							ad.getImageId(), img, view, addto, z);
					ai.setListener(this);
					ai.execute();
				}
				// The tag is the index into m_AdList, which ls reads on click.
				v.setTag(i);
				v.setOnClickListener(ls);
			}
			// Removes children left over from a longer earlier list. With one ad, indexes 2 and
			// then 1 are removed. With two ads, only index 2 is removed, since the loop stops at i
			// = 1 because 2 > 2 fails.
			if (list.size() < 3) {
				for (i = 2; i > 0 && i + 1 > list.size(); i--) {
					if (m_VGroupAds.getChildCount() > i) {
						m_VGroupAds.removeViewAt(i);
					}
				}
			}
			showView(m_VGroupAds);
		} else {
			m_VGroupAds.removeAllViews();
			hideView(m_VGroupAds);
			if (m_AdList != null && m_AdList.size() > 0) {
				m_AdList.clear();
			}
		}
	}

	/**
	 * Holds the list from the last successful ad load, indexed by each banner's tag.
	 */
	private List<Advertise> m_AdList = new ArrayList<Advertise>();
	private OnClickListener ls = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			onAdPressing(m_AdList.get(index).getUrl());
			// Logs the click with the ad's persistence ordinal.
			onEventLog("AD_TOP_CLICK", m_AdList.get(index).getPersistenceId()
					.getOrdinal());
		}
	};

	private void onAdPressing(String url) {
		if (!Misc.isEmpty(url)) {
			int idx = url.indexOf("http://");
			if (idx == 0) {
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			} else {
				idx = url.indexOf("-");
				if (-1 != idx) {
					String skipMark = url.substring(0, idx);
					if ("111".equals(skipMark)) {
						Intent intent = new Intent(this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra(MainActivity.EXTRA_TAB_NAME,
								JoinXianquanActivity.class.getSimpleName());
						intent.putExtra(MainActivity.EXTRA_TAB_INDEX,
								MainActivity.INDEX_BOSSACTIVITY);
						startActivity(intent);
					} else if ("114".equals(skipMark)) {
						Intent intent = new Intent(this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra(MainActivity.EXTRA_TAB_NAME,
								MineActivity.class.getSimpleName());
						intent.putExtra(MainActivity.EXTRA_TAB_INDEX,
								MainActivity.INDEX_MINEACTIVITY);
						startActivity(intent);
					} else if ("112".equals(skipMark)) {
						Intent intent = new Intent(this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra(MainActivity.EXTRA_TAB_NAME,
								MyAttentionActivity.class.getSimpleName());
						intent.putExtra(MainActivity.EXTRA_TAB_INDEX,
								MainActivity.INDEX_MYATTENTIONACTIVITY);
						startActivity(intent);
					} else if ("113".equals(skipMark)) {
						Intent intent = new Intent(this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra(MainActivity.EXTRA_TAB_NAME,
								RouteActivity.class.getSimpleName());
						intent.putExtra(MainActivity.EXTRA_TAB_INDEX,
								MainActivity.INDEX_ROUTEACTIVITY);
						startActivity(intent);
					} else if ("101".equals(skipMark)) {
						String xqNum = url.substring(idx + 1);
						new ProcessLoadRoute(this).execute(xqNum);
					} else if ("102".equals(skipMark)) {
						Intent intent = new Intent(this,
								ActivityRulesActivity.class);
						startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * Loads a route group by the number taken from an ad link and opens it. Success is reported
	 * only when a group was returned, and onSuccess uses that group.
	 */
	private class ProcessLoadRoute extends
			AbstractAsyncTask<String, Boolean> {
		private RouteGroup route;

		public ProcessLoadRoute(Activity activity) {
			super(activity);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			route = m_SnsService.loadRouteGroup(params[0]);
			return route != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			route.markTimestamp();
			Intent intent = new Intent(JoinXianquanActivity.this,
					XianquanActivity.class);
			intent.putExtra("object", route.getPersistenceId().getId());
			startActivity(intent);
		}
	}

	/**
	 * Runs on the worker thread. If the network is gone by now, no message is sent and the chain
	 * stops until onResume or the broadcast restarts it.
	 */
	private void processCheckUpdate(int type) {
		if (!hasNoNet()) {
			String updateUrl = m_SystemService.getNewVersionUrl();
			Message msg = m_Handler.obtainMessage(type, updateUrl);
			m_Handler.sendMessage(msg);
		}
	}

	/**
	 * Records the operation and runs it on a new thread. The lock guards only the field write and
	 * thread start, not the later read inside run().
	 */
	private void startOperation(int action) {
		synchronized (this) {
			m_CurrentOP = action;
			if (m_CurrentOP > 0 && !hasNoNet()) {
				m_Thread = new Thread(new Runnable() {
					@Override
					public void run() {
						switch (m_CurrentOP) {
						case OPERATION_CHECKUPDATE:
							processCheckUpdate(m_CurrentOP);
							break;
						case OPERATION_ADS:
							processAds(m_CurrentOP);
							break;
						case OPERATION_RECOMMENDS:
							processRecommends(m_CurrentOP);
							break;
						case OPERATION_ORDERS:
							processOrders(m_CurrentOP);
							break;
						}

					}
				});
				m_Thread.start();
			} else {
				m_loadAdsFail = true;
			}
		}
	}

	/**
	 * Offline, the message is sent with arg1 left at 0, so the handler treats it as a failure.
	 * Only a logged-in user has orders, read from local storage, so a guest always reports FAIL;
	 * the handler still goes on to recommendations.
	 */
	private void processOrders(int type) {
		Message msg = m_Handler.obtainMessage();
		msg.what = type;
		if (!hasNoNet()) {
			List<Order> orders = null;
			if (this.hasLogin()) {
				orders = m_LoginUser.getLocalOrders(11);
			}
			msg.arg1 = (orders != null ? OK : FAIL);
			msg.obj = orders;
		}
		m_Handler.sendMessage(msg);
	}

	/**
	 * A logged-in user gets personal recommendations; a guest gets ones for m_EP, which stays null
	 * until a location is found. The result is also saved to preferences on this worker thread,
	 * after the message is posted.
	 */
	private void processRecommends(int type) {
		Message msg = m_Handler.obtainMessage();
		msg.what = type;
		RecommendXianQuan rxq = null;
		if (!hasNoNet()) {
			if (this.hasLogin()) {
				rxq = m_SnsService.loadRecommendXianQuan();
			} else {
				rxq = m_SnsService.loadRecommendXianQuan(getLocation(m_EP));
			}
			msg.arg1 = (rxq != null ? OK : FAIL);
			msg.obj = rxq;
		}
		m_Handler.sendMessage(msg);
		makeRecommendList(rxq);
	}

	/**
	 * Redraws the four sections from stored ids, resolving each through the RouteGroup persister
	 * and skipping ids it cannot find. Backs and likes are shown only when logged in. getJSONArray
	 * throws when a key is missing, which hides all four sections. Nothing changes when no JSON is
	 * stored.
	 */
	private void getLocalRecommend() {
		String jsonstr = m_Sp.getString(RECOMMEND_GROUP_LIST, "");
		boolean empty = Misc.isEmpty(jsonstr);
		if (!empty) {
			try {
				JSONObject data = new JSONObject(jsonstr);
				JSONArray backs = data.getJSONArray("backs");
				JSONArray likes = data.getJSONArray("likes");
				JSONArray promos = data.getJSONArray("promos");
				JSONArray news = data.getJSONArray("news");
				String id;
				Persister<RouteGroup> ps = m_DataSource
						.getPersister(RouteGroup.class);
				if (backs != null && backs.length() > 0 && hasLogin()) {
					List<RouteGroup> list = new ArrayList<RouteGroup>(5);
					showView(m_BackRecommend);
					for (int i = 0; i < backs.length(); i++) {
						id = backs.getString(i);
						RouteGroup rg = ps.get(id);
						if (rg != null)
							list.add(rg);
					}
					ViewGroup vbacks = (ViewGroup) m_BackRecommend
							.findViewById(R.id.v_backs);
					setViews(vbacks, list, true);
				} else {
					hideView(m_BackRecommend);
				}
				if (likes != null && likes.length() > 0 && hasLogin()) {
					showView(m_YouLike);
					List<RouteGroup> list = new ArrayList<RouteGroup>(5);
					for (int i = 0; i < likes.length(); i++) {
						id = likes.getString(i);
						RouteGroup rg = ps.get(id);
						if (rg != null)
							list.add(rg);
					}
					ViewGroup vlikes = (ViewGroup) m_YouLike
							.findViewById(R.id.v_likes);
					setViews(vlikes, list, true);
				} else {
					hideView(m_YouLike);
				}
				if (promos != null && promos.length() > 0) {
					List<RouteGroup> list = new ArrayList<RouteGroup>(5);
					showView(m_MostFavorable);
					for (int i = 0; i < promos.length(); i++) {
						id = promos.getString(i);
						RouteGroup rg = ps.get(id);
						if (rg != null)
							list.add(rg);
					}
					ViewGroup vfavorables = (ViewGroup) m_MostFavorable
							.findViewById(R.id.v_favorables);
					setViews(vfavorables, list, true);
				} else {
					hideView(m_MostFavorable);
				}
				if (news != null && news.length() > 0) {
					showView(m_MostFresh);
					List<RouteGroup> list = new ArrayList<RouteGroup>(5);
					for (int i = 0; i < news.length(); i++) {
						id = news.getString(i);
						RouteGroup rg = ps.get(id);
						if (rg != null)
							list.add(rg);
					}
					ViewGroup vfreshes = (ViewGroup) m_MostFresh
							.findViewById(R.id.v_freshes);
					setViews(vfreshes, list, true);
				} else {
					hideView(m_MostFresh);
				}
			} catch (JSONException e) {
				hideView(m_BackRecommend, m_YouLike, m_MostFavorable, m_MostFresh);
			}
		}
	}

	/**
	 * Writes the ids of all four lists as the JSON that getLocalRecommend reads, e.g.
	 * {"backs":["a","b"],"likes":[],"promos":[],"news":[]}. An empty or null list still writes its
	 * key with an empty array. A null result keeps the previous stored value.
	 */
	private void makeRecommendList(RecommendXianQuan rxq) {
		if (rxq != null) {
			StringBuilder sb = new StringBuilder("{\"backs\":[");
			List<RouteGroup> backs = rxq.getBacks();
			if (backs != null && backs.size() > 0) {
				sb.append(getListJsonStr(backs));
			}
			sb.append("]");
			List<RouteGroup> likes = rxq.getLikes();
			sb.append(",\"likes\":[");
			if (likes != null && likes.size() > 0) {
				sb.append(getListJsonStr(likes));
			}
			sb.append("]");
			List<RouteGroup> promos = rxq.getPromos();
			sb.append(",\"promos\":[");
			if (promos != null && promos.size() > 0) {
				sb.append(getListJsonStr(promos));
			}
			sb.append("]");
			List<RouteGroup> news = rxq.getNews();
			sb.append(",\"news\":[");
			if (news != null && news.size() > 0) {
				sb.append(getListJsonStr(news));
			}
			sb.append("]}");
			m_Sp.edit().putString(RECOMMEND_GROUP_LIST, sb.toString()).commit();
		}
	}

	/**
	 * Each group is stamped and flushed before its id is written, so the persister lookup in
	 * getLocalRecommend can find it later. Ids are quoted and joined with commas without escaping.
	 */
	private String getListJsonStr(List<RouteGroup> list) {
		String str = "";
		for (int i = 0; i < list.size(); i++) {
			RouteGroup rg = list.get(i);
			rg.markTimestamp();
			rg.flush();
			str += "\"" + rg.getPersistenceId().getId() + "\"";
			if (i != list.size() - 1)
				str += ",";
		}
		return str;
	}

	/**
	 * Runs on the worker thread. A failed or offline load still calls makeLocalAds with null,
	 * which overwrites the stored id list with an empty string.
	 */
	private void processAds(int type) {
		Message msg = m_Handler.obtainMessage();
		msg.what = type;
		List<Advertise> ads = null;
		if (!hasNoNet()) {
			ads = m_AdvertiseService.loadAdvertise(this, 301);
			msg.arg1 = (ads != null ? OK : FAIL);
			msg.obj = ads;
		}
		m_Handler.sendMessage(msg);
		makeLocalAds(ads);
	}

	/**
	 * Draws up to three stored banners before the network answers, trying the memory cache and
	 * then the file. islocal is true, so the file's age is ignored. Ids without an image add no
	 * view, and these banners get no click listener until initAdsData reuses them.
	 */
	private void getLocalAds() {
		String list = m_Sp.getString(ADVERTISE_LIST, "");
		String[] imgid = list.split(";");
		if (imgid != null && imgid.length > 0) {
			int width = getMetrics().widthPixels
					- PageHelp.dip2px(getMetrics(), 20);
			LayoutParams framelp = new LayoutParams(width, width * 144 / 600);
			framelp.setMargins(0, 15, 0, 0);
			for (int i = 0; i < imgid.length && i < 3; i++) {
				Bitmap bmp = getCache(imgid[i]);
				if (bmp == null) {
					bmp = getPicFile(imgid[i], true);
				}
				if (bmp != null) {
					View v = m_Inflater.inflate(R.layout.add_top_item, null);
					v.setLayoutParams(framelp);
					ImageView img = (ImageView) v.findViewById(R.id.iv_img);
					img.setScaleType(ScaleType.CENTER_CROP);
					img.setImageBitmap(bmp);
					m_VGroupAds.addView(v);
				}
			}
		}
	}

	/**
	 * i never equals ads.size() inside the loop, so every id is followed by ";", e.g. "a;b;".
	 * String.split drops the trailing empty part, so getLocalAds still gets [a, b].
	 */
	private void makeLocalAds(List<Advertise> ads) {
		StringBuilder sb = new StringBuilder();
		if (ads != null && ads.size() > 0) {
			for (int i = 0; i < ads.size() && i < 3; i++) {
				Advertise ad = ads.get(i);
				if (ad != null) {
					sb.append(ad.getImageId());
					if (i != ads.size()) {
						sb.append(";");
					}
				}
			}
		}
		m_Sp.edit().putString(ADVERTISE_LIST, sb.toString()).commit();
	}

	@Override
	public void onClick(View v) {
		if (m_BtnHelper == v) {
			startActivity(new Intent(this, HelperActivity.class));
		} else if (m_BtnSearchXq == v) {
			startActivity(new Intent(this, SearchXianquanActivity.class));
		} else if (m_BtnScanQRC == v) {
			startActivity(new Intent(this, ScanActivity.class));
		} else if (m_BtnRoles == v) {
			startActivity(new Intent(this, ActivityRulesActivity.class));
			// Recorded so onResume hides the rules link from now on.
			m_Sp.edit().putBoolean(HAS_CLICK_QUESTION, true).commit();
		}
	}

	/**
	 * Rebuilds the download link as everything up to the end of its path plus only the version
	 * parameter. For example, a query of version=2&content=x becomes just version=2. The dialog
	 * shows "v2", a tab, "更新日志：" and the content text.
	 */
	private void showUpdateDialog() {
		Uri uri = Uri.parse(m_NewVersionUrl);
		String version = PageHelp.getQueryParameter(uri, "version");
		String content = PageHelp.getQueryParameter(uri, "content");
		String path = uri.getEncodedPath();
		String url = m_NewVersionUrl;
		if (!Misc.isEmpty(path)) {
			url = m_NewVersionUrl.substring(0,
					m_NewVersionUrl.indexOf(path) + path.length());
			url += "?version=" + version;
		}

		final Uri newUrl = Uri.parse(url);
		StringBuilder sb = new StringBuilder();
		if (version != null && version.length() > 0) {
			sb.append("v").append(version);
		}
		if (content != null && content.length() > 0) {
			sb.append("\t").append("更新日志：\n").append(content);
		}
		AlertDialog alert = new AlertDialog(this, "有新的版本，是否更新", sb.toString());
		alert.setPostiveText("更新");
		alert.setContentSize(14);
		alert.setCanceledOnTouchOutside(false);
		alert.setOnPositiveClickListener(new OnPositiveClickListener() {
			@Override
			public void onPositiveClick(View view, AlertDialog alertDialog) {
				startDownLoad(newUrl);
			}
		});
		alert.create_2().show();
	}

	/**
	 * Hands the link to any app that can view it; any failure, such as no app to open it, shows a
	 * message instead.
	 */
	private void startDownLoad(Uri uri) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Throwable e) {
			showmsg("更新下载链接异常");
		}
	}

	/**
	 * Fetches one row's price and promo caption in the background and updates that row's views and
	 * spinners when done.
	 */
	private class processPromo extends
			AbstractAsyncTask<String, Boolean> {
		private PromoXianQuan pxq;
		TextView price, promo;
		View v_price, v_promo;
		ImageView price_loading, promo_loading;

		public processPromo(Activity activity, TextView price, TextView promo,
				View v_price, View v_promo, ImageView price_loading,
				ImageView promo_loading) {
			super(activity);
			this.price = price;
			this.promo = promo;
			this.v_price = v_price;
			this.v_promo = v_promo;
			this.price_loading = price_loading;
			this.promo_loading = promo_loading;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			pxq = m_SnsService.loadRmdXqPromo(params[0]);
			return pxq != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			// A price of zero or less hides both areas; otherwise the price is shown after "￥"
			// with the promo caption.
			if (0.00 >= pxq.getPrice()) {
				hideView(v_price, v_promo, price, promo);
			} else {
				showView(v_price, v_promo, price, promo);
				price.setText(Misc.toString("￥" + pxq.getPrice()));
				promo.setText(pxq.getPromoCaption());

			}
			price_loading.clearAnimation();
			promo_loading.clearAnimation();
			hideView(price_loading, promo_loading);
		}

		@Override
		protected void onFailure() {
			hideView(v_price, v_promo, price_loading, promo_loading);
		}
	}

	@Override
	public void onfind(MyLocation location) {
		// The location becomes an EarthPoint with its accuracy cut to an int, and the activation
		// report runs only while the activity is alive. The orders step starts whether or not a
		// location arrived.
		if (location != null && !this.isFinishing() && !this.isDestroyed()) {
			m_EP = EarthPointExt.valueOf(location.lon,
					location.lat, (int) location.accuracy);
			judgeactivite();
		}
		startOperation(OPERATION_ORDERS);
	}

	@Override
	public void oncanceled() {
		startOperation(OPERATION_ORDERS);
	}

	private void judgeactivite() {
		if (!this.isFinishing() && !this.isDestroyed())
			statActvation();
	}

	/**
	 * Reports activation from a background thread. The waiting flag is true only when activation
	 * has not yet succeeded, no group has been joined, and the stored timestamp string is not
	 * empty. Whatever the server answers is saved, so a failed report is retried on a later
	 * location result.
	 */
	private void statActvation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean iswaitingActivie = false;
				if (!hasNoNet()) {
					String m_LastTime = m_Sp.getString(
							"updated_at2130903229", "");
					if (!m_Sp.getBoolean("system_hasactivate", false)
							&& !PageHelp.hadJoinedXQ(JoinXianquanActivity.this)
							&& !Misc.isEmpty(m_LastTime))
						iswaitingActivie = true;
					boolean issuccess = m_SystemService.statActvation(
							getLocation(), iswaitingActivie);
					m_Sp.edit().putBoolean("system_hasactivate",
							issuccess).commit();
				}
			}
		}).start();
	}

	/**
	 * Tab-host dispatches: new intents and activity results are ignored here.
	 */
	@Override
	public void dispatchNewIntent(Intent intent) {

	}

	@Override
	public void dispatchActivityResult(int requestCode, int resultCode,
			Intent data) {

	}

	@Override
	public void disPatchOnBackPressed() {
		// The back key is handed to the activity's own back handling.
		this.onBackPressed();
	}

	// 图片加载类型：顶部广告图片、用户头像
	private final int IMG_TOP = 1;
	/**
	 * Type codes in obj[0] of AsyncImage's arguments. For IMG_TOP, obj holds type, image id,
	 * ImageView, progress view, addto and last-ad flag. For IMG_ICON, it holds type, User and
	 * ImageView.
	 */
	private final int IMG_ICON = 2;

	/**
	 * Returns the bitmap for one AsyncImage request.
	 */
	@Override
	public Bitmap asyncImage(Object... obj) {
		int type = Misc.toInt(Misc.toString(obj[0]), -1);
		Bitmap cache = null;
		// Ad images come from the memory cache first, then the file (deleted when stale, since
		// islocal is false), and only then from the network. The last ad stamps LAST_LOADIMG_TIME,
		// so files written now count as fresh for the next 12 hours.
		if (type == IMG_TOP) {
			cache = getCache(obj[1]);
			if (cache == null) {
				cache = getPicFile(Misc.toString(obj[1]), false);
				if (cache == null) {
					Boolean thelast = (Boolean) obj[5];
					if (thelast == null || thelast) {
						m_Sp.edit()
								.putLong(LAST_LOADIMG_TIME,
										System.currentTimeMillis()).commit();
					}
					cache = m_AdvertiseService.loadAdImage(this,
							Misc.toString(obj[1]));
				}
			}
		} else if (type == IMG_ICON) {
			// Icons use the stored copy only when offline.
			boolean useCache = hasNoNet();
			cache = ((User) obj[1]).loadThumbNailIconImage(useCache);
		}

		return cache;
	}

	/**
	 * Applies the loaded bitmap to its view. A null bitmap leaves an ad banner unchanged and puts
	 * the placeholder on an icon.
	 */
	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		int type = Misc.toInt(Misc.toString(obj[0]), -1);
		if (type == IMG_TOP) {
			if (bitmap != null) {
				ImageView iv = (ImageView) obj[2];
				// Tag 1 tells initAdsData this image is loaded, so it is not fetched again.
				iv.setTag(1);
				Boolean addto = (Boolean) obj[4];
				// The progress view is hidden only for banners that initAdsData newly inflated,
				// which are the only ones where it was shown.
				if (addto == null || addto) {
					hideView((View) obj[3]);
				}
				iv.setImageBitmap(bitmap);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				putCache(obj[1], bitmap);
				// The file is saved under the ad image id, which is the name getPicFile and
				// getLocalAds look up.
				savePicToFile(bitmap, Misc.toString(obj[1]));
			}
		} else if (type == IMG_ICON) {
			ImageView img = (ImageView) obj[2];
			if (bitmap != null) {
				// Cached under the user's local id, the key that setViews checks first.
				putCache(((User) obj[1]).getPersistenceId().getId(), bitmap);
				img.setImageBitmap(bitmap);
			} else {
				img.setImageResource(R.drawable.unlogin);
			}
		}

	}

	/**
	 * Online, restarts the chain at orders, which is followed by recommendations. Offline, redraws
	 * recommendations from storage.
	 */
	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			if (!hasNoNet()) {
				startOperation(OPERATION_ORDERS);
			} else {
				getLocalRecommend();
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (m_Receiver != null&&this.m_HasResgisterReciver) {
			unregisterReceiver(m_Receiver);
			m_HasResgisterReciver=false;
		}
		super.onDestroy();
	}

	// 处理相关UI绘制逻辑
	private Handler m_Handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!JoinXianquanActivity.this.isFinishing() && !JoinXianquanActivity.this.isDestroyed()) {
				switch (msg.what) {
				case OPERATION_CHECKUPDATE:
					// Ads start before the update dialog is shown, so the chain goes on whatever
					// the user picks.
					startOperation(OPERATION_ADS);
					String url = Misc.toString(msg.obj);
					if (url.indexOf("http://") == 0) {
						m_NewVersionUrl = url;
						showUpdateDialog();
					}
					break;
				case OPERATION_ADS:
					if (OK == msg.arg1) {
						m_loadAdsFail = false;
						initAdsData((List<Advertise>) msg.obj);
					} else {
						if (m_VGroupAds != null) {
							m_VGroupAds.removeAllViews();
						}
						m_loadAdsFail = true;
					}
					// With a location already stored, orders start at once. Otherwise getPoi looks
					// one up first and its callbacks start orders.
					if (!Misc.isEmpty(getLocation())) {
						startOperation(OPERATION_ORDERS);
						judgeactivite();
					} else {
						getPoi();
					}
					break;
				case OPERATION_RECOMMENDS:
					if (OK == msg.arg1) {
						m_loadFail = false;
						initRecommends((RecommendXianQuan) msg.obj);
					} else {
						m_loadFail = true;
						hideView(m_BackRecommend, m_YouLike, m_MostFavorable,
								m_MostFresh);
					}
					break;
				case OPERATION_ORDERS:
					if (OK == msg.arg1) {
						initOrders((List<Order>) msg.obj);
					} else {
						if (m_Orders != null) {
							m_Orders.removeAllViews();
						}
					}
					// Recommendations follow orders even when orders failed.
					startOperation(OPERATION_RECOMMENDS);
					break;
				}
			}
		};
	};

	/**
	 * Set by the recommendations step and read by onResume to retry. m_loadAdsFail is also set by
	 * an offline startOperation.
	 */
	private boolean m_loadFail = false;
	private boolean m_loadAdsFail = false;

	String FirstFolder = "xianquan";
	String SecondFolder = "images";
	/**
	 * Ad images are kept in xianquan/images under external storage.
	 */
	String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator + FirstFolder
			+ File.separator;
	String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;

	/**
	 * Writes the bitmap as a quality-100 JPEG named after the image id, and only when external
	 * storage is mounted. An existing file is never overwritten; getPicFile deletes stale files so
	 * a fresh copy can be saved. Any failure is logged, and the stream is closed in finally.
	 */
	private void savePicToFile(Bitmap bm, String fileName) {
		BufferedOutputStream os = null;
		try {
			// 判断SD卡是否已挂载
			String storageState = Environment.getExternalStorageState();
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				File dirFirstFile = new File(ALBUM_PATH);
				if (!dirFirstFile.exists()) {
					dirFirstFile.mkdir();
				}
				File dirSecondFile = new File(Second_PATH);
				if (!dirSecondFile.exists()) {
					dirSecondFile.mkdir();
				}
				File file = new File(Second_PATH + fileName
						+ ".jpeg");
				if(file.exists()){
					return;
				}
				os = new BufferedOutputStream(new FileOutputStream(file));
				bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
			}
		} catch (Exception e) {
			BuyApplication._Logger
					.error("保存广告图片失败，" + e.getMessage(), e);
		} finally {
			try {
				if (os != null) {
					os.flush();
					os.close();
				}
			} catch (Exception e) {
				BuyApplication._Logger.error(
						e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the stored ad image, or null when storage is not mounted or the file is missing.
	 */
	private Bitmap getPicFile(String fileName, boolean islocal) {
		Bitmap bitmap = null;
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			String path = Second_PATH + fileName + ".jpeg";
			File file = new File(Second_PATH + fileName
					+ ".jpeg");
			if (file.exists()) {
				long l=System.currentTimeMillis();
				// With no stored fetch time, the default is 13 hours ago, which counts as stale.
				// For example, a last fetch 5 hours ago decodes the file, while 13 hours ago
				// deletes it and returns null so the image is fetched again. islocal true always
				// decodes.
				long lastTime = m_Sp.getLong(
						LAST_LOADIMG_TIME, l - 13 * 60 * 60 * 1000);
				if (System.currentTimeMillis() - lastTime > 12 * 60 * 60 * 1000&&!islocal) {
					file.delete();
					bitmap=null;
				} else {
					bitmap = BitmapFactory.decodeFile(path);
					BuyApplication._Logger.info("===》读取sd卡图片");
				}
			}
		}
		return bitmap;
	}

}
