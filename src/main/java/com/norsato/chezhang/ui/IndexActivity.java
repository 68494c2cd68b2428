/*
 * Home screen activity that shows a swipeable banner of top advertisements, a row of city-based
 * bottom advertisements, and tiles leading to other screens. Loading runs as a chain. onCreate
 * starts an update check, and the handler then starts the top-ad load. A successful top-ad load
 * starts autoplay and, once a location is known (directly or through FindLocation), loads the
 * bottom ads and then their images. Each worker started by startOperation only posts a Message to
 * m_Handler, which applies the result to views on the main thread. Ad clicks go through
 * onAdPressing, which opens a web page or an in-app screen depending on the ad's url.
 */
package com.norsato.chezhang.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.advertise.Advertise;
import com.norsato.chezhang.advertise.AdvertiseService;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.ui.background.AsyncImage.OnAsyncListener;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.FindLocation.LocationListener;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.AlertDialog.OnPositiveClickListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexActivity extends FragmentBaseActivity implements
		OnPageChangeListener, OnAsyncListener, OnClickListener,
		LocationListener {
	private RadioGroup m_Group;
	private ViewPager m_VpTopAd;
	private TextView m_Tvtoptitle;
	private ViewGroup m_BtAD;
	private LayoutInflater m_Inflater;
	private View m_VMsg, m_VCenter, m_VSetting, m_VJoinGropu, m_VBuy, m_VHelper,
			m_VDefault, m_VFrame, m_VOperation;
	private TopAdapter m_TopAdapter;
	private AdvertiseService m_AdvertiseService;
	private SnsService m_SnsService;
	/**
	 * Bottom ads from the last successful city load; image Messages carry an index into this list
	 * in arg2, and m_BtclickListener reads that index back from the view tag.
	 */
	private List<Advertise> m_BtADs;
	private Thread m_Thread;
	private String m_NewVersionUrl;
	private boolean m_StopPlay;
	/**
	 * Operation codes double as Message.what values, so a worker's result is dispatched in
	 * m_Handler by the same constant that started it.
	 */
	private final int OPERATION_AD_TOP = 1;
	private final int OPERATION_AD_BOTTOM = 2;
	private final int OPERATION_AD_BOTTOM_IMG = 3;
	private final int OPEARTION_AUTOPLAY = 4;
	private final int OPEARTION_CHECKUPDATE = 5;
	/**
	 * The worker thread created in startOperation reads this when it runs to choose which load to
	 * perform.
	 */
	private int m_CurrentOP = OPERATION_AD_TOP;
	/**
	 * arg1 values set by the workers; a Message whose arg1 is never set keeps the default 0, which
	 * equals FAIL.
	 */
	private int OK = 1;
	private int FAIL = 0;
	/**
	 * Passed first to AsyncImage and read back from obj[0] in asyncImage and onloaded to tell top
	 * images from bottom images.
	 */
	private final int IMG_TOP = 1;
	private final int IMG_BOTTOM = 2;
	/**
	 * Bottom images keyed by image id, held through soft references so the memory can be reclaimed
	 * under pressure.
	 */
	private Map<String, SoftReference<Bitmap>> m_Cache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Starts at creation time, so onResume checks again only after an hour has passed since the
	 * last check.
	 */
	private long m_LastCheckTime = System.currentTimeMillis();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_AdvertiseService = m_DataSource.getService(AdvertiseService.class);
		setContentView(R.layout.index);
		initViews();
		// Starts the chain; the handler's update-check case launches the top-ad load.
		startOperation(OPEARTION_CHECKUPDATE);
		m_SnsService = m_DataSource.getService(SnsService.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		long cur = System.currentTimeMillis();
		// 60*60*1000 ms is one hour; resuming 30 minutes after the last check does nothing.
		if (cur - m_LastCheckTime > 60 * 60 * 1000) {
			m_LastCheckTime = cur;
			startOperation(OPEARTION_CHECKUPDATE);
		}
	}

	private void initViews() {
		m_Group = (RadioGroup) findViewById(R.id.rg_rect);
		m_VpTopAd = (ViewPager) findViewById(R.id.pg_topad);
		m_Tvtoptitle = (TextView) findViewById(R.id.tv_toptitle);
		m_BtAD = (ViewGroup) findViewById(R.id.v_btad);
		m_VMsg = findViewById(R.id.v_msg);
		m_VCenter = findViewById(R.id.v_mycenter);
		m_VSetting = findViewById(R.id.v_setting);
		m_VJoinGropu = findViewById(R.id.v_joingroup);
		m_VBuy = findViewById(R.id.v_buy);
		m_VHelper = findViewById(R.id.v_helper);
		m_VDefault = findViewById(R.id.v_default);
		m_VFrame = findViewById(R.id.v_frame);
		m_VOperation = findViewById(R.id.v_operation);

		findViewById(R.id.btn_powerbyzuoche).setOnClickListener(this);
		// The frame height is 9/20 of the screen width and the operation area's height is 2/3 of
		// it; a 1080-pixel-wide screen gives 486 and 720 pixels.
		int width = getMetrics().widthPixels;
		LayoutParams framelp = new LayoutParams(width, width * 9 / 20);
		m_VFrame.setLayoutParams(framelp);
		LayoutParams opearalp = new LayoutParams(width, width * 2 / 3);
		m_VOperation.setLayoutParams(opearalp);

		setClickListener(m_VMsg, m_VCenter, m_VSetting, m_VJoinGropu, m_VBuy,
				m_VHelper, m_VDefault);
		m_Inflater = getLayoutInflater();
		// The adapter is attached only after m_Inflater is set, because setData inflates pages
		// with it.
		m_TopAdapter = new TopAdapter();
		m_VpTopAd.setOnPageChangeListener(this);
		m_Res = getResources();
		m_VpTopAd.setAdapter(m_TopAdapter);
	}

	private void setClickListener(View... vs) {
		for (View v : vs) {
			v.setOnClickListener(this);
		}
	}

	/**
	 * Rebuilds the page indicator with one circle per page. The indicator is hidden when there are
	 * zero or one pages. The selection, title and image are then synced to the current page.
	 */
	private void initItem() {
		m_Group.removeAllViews();
		int size = m_TopAdapter.list.size();
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				m_Inflater.inflate(R.layout.include_circle, m_Group);
			}
		}
		m_Group.setVisibility(size > 1 ? View.VISIBLE : View.GONE);
		selectedCircle();
	}

	/**
	 * With more than one page, the circle at the pager's current item is checked; with exactly one
	 * page the index stays 0. The title and image load follow that index, and with no ads nothing
	 * changes.
	 */
	private void selectedCircle() {
		int index = 0;
		int size = m_TopAdapter.list.size();
		if (m_TopAdapter.list.size() > 1) {
			index = m_VpTopAd.getCurrentItem();
			RadioButton rb = (RadioButton) m_Group.getChildAt(index);
			rb.setChecked(true);
		}
		if (size > 0) {
			String adname = Misc.toString(m_TopAdapter.ads.get(index)
					.getName());
			m_Tvtoptitle.setText(adname);
			setTopImg(index);
		}
	}

	/**
	 * The ImageView tag counts as 0 while missing or unparsable, and onloaded sets it to IMG_TOP
	 * after a successful load. A page therefore downloads until it succeeds, and a failed load is
	 * tried again the next time the page is selected.
	 */
	private void setTopImg(int index) {
		ImageView img = (ImageView) m_TopAdapter.list.get(index).findViewById(
				R.id.iv_img);
		Advertise ad = m_TopAdapter.ads.get(index);
		int flag = Misc.toInt(Misc.toString(img.getTag()), 0);
		if (flag == 0) {
			View view = m_TopAdapter.list.get(index).findViewById(R.id.pb);
			AsyncImage ai = new AsyncImage(this, IMG_TOP, ad.getImageId(), img,
					view);
			ai.setListener(this);
			ai.execute();
		}
	}

	/**
	 * Pager adapter over page views inflated in advance, one per ad; list and ads stay
	 * index-aligned because setData builds list from ads.
	 */
	private class TopAdapter extends PagerAdapter {
		private List<View> list = new ArrayList<View>();
		List<Advertise> ads = new ArrayList<Advertise>();
		/**
		 * One listener serves every page and reads the pager's current item rather than the
		 * clicked view to find the ad.
		 */
		private OnClickListener ls = new OnClickListener() {

			@Override
			public void onClick(View v) {
				onAdPressing(ads.get(m_VpTopAd.getCurrentItem()).getUrl());
				onEventLog("AD_TOP_CLICK",
						ads.get(m_VpTopAd.getCurrentItem()).getPersistenceId()
								.getOrdinal());
			}
		};

		/**
		 * A null list is ignored and the previous pages stay. initItem runs here so the indicator
		 * matches the new page count.
		 */
		public void setData(List<Advertise> ads) {
			if (null != ads) {
				this.ads = ads;
				this.list.clear();
				for (int i = 0; i < ads.size(); i++) {
					View v = m_Inflater.inflate(R.layout.add_top_item, null);
					v.setOnClickListener(ls);
					this.list.add(v);
				}
				initItem();
				notifyDataSetChanged();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// The page views live in list, so this only detaches them and instantiateItem adds the
			// same instance again.
			container.removeView(list.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// The PagerAdapter default reports positions as unchanged.
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = list.get(position);
			container.addView(view);
			return view;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		selectedCircle();
	}

	/**
	 * Schedules a single advance ten seconds later; m_Autoplay schedules itself again after each
	 * advance, so one call keeps the cycle going.
	 */
	public void autoplay() {
		m_VpTopAd.postDelayed(m_Autoplay, 10 * 1000);
	}

	private Runnable m_Autoplay = new Runnable() {

		@Override
		public void run() {
			if (!m_StopPlay && !isFinishing() && !isDestroyed()) {
				// With three pages maxindex is 2 and the index runs 0, 1, 2, 0; with one page
				// maxindex is 0 and the cycle ends.
				int maxindex = m_TopAdapter.getCount() - 1;
				if (maxindex != 0) {
					int index = m_VpTopAd.getCurrentItem();
					index = (index < maxindex) ? index + 1 : 0;
					m_VpTopAd.setCurrentItem(index, true);
					autoplay();
				}
			}

		}
	};

	/**
	 * Runs on the main thread; results that arrive once the activity is finishing or destroyed are
	 * dropped.
	 */
	@SuppressLint("HandlerLeak")
	private Handler m_Handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing() && !isDestroyed())
				switch (msg.what) {
				case OPERATION_AD_TOP:// 顶部广告
					// Bottom ads need a location. If one is already known they load at once;
					// otherwise FindLocation is started with accuracy 1000 * 5 and onfind
					// continues the chain.
					if (OK == msg.arg1) {
						m_TopAdapter.setData((List<Advertise>) msg.obj);
						autoplay();
						if (!Misc.isEmpty(getLocation())) {
							startOperation(OPERATION_AD_BOTTOM);
							judgeactivite();
						} else {
							FindLocation fl = new FindLocation(IndexActivity.this);
							fl.setLoactionListener(IndexActivity.this);
							fl.setAccuracy(1000 * 5);
							fl.find();
						}
					}
					break;
				case OPERATION_AD_BOTTOM:// 底部名称广告
					if (OK == msg.arg1) {
						// Keeps the list for the image step and clears old bottom views before new
						// images arrive.
						m_BtADs = (List<Advertise>) msg.obj;
						m_BtAD.removeAllViews();
						startOperation(OPERATION_AD_BOTTOM_IMG);
					}
					break;
				case OPERATION_AD_BOTTOM_IMG:// 底部广告的imgview
					// Each image arrives in its own Message with the ad's index in arg2, which is
					// stored as the view tag. Views are appended in arrival order.
					if (OK == msg.arg1) {
						Bitmap bt = (Bitmap) msg.obj;
						View v = m_Inflater.inflate(R.layout.add_bottom_item,
								null);
						v.setTag(msg.arg2);
						v.setOnClickListener(m_BtclickListener);
						ImageView iv = (ImageView) v.findViewById(R.id.iv_img);
						iv.setImageBitmap(bt);
						m_BtAD.addView(v);
					}
					break;
				case OPEARTION_AUTOPLAY:// 自动播放广告
					// Same wrap-around advance as m_Autoplay; with four pages index 3 goes to 0.
					int maxindex = m_TopAdapter.getCount() - 1;
					int index = m_VpTopAd.getCurrentItem();
					index = (index < maxindex) ? index + 1 : 0;
					m_VpTopAd.setCurrentItem(index, true);
					break;
				case OPEARTION_CHECKUPDATE: {
					startOperation(OPERATION_AD_TOP);
					String url = Misc.toString(msg.obj);
					if (url.indexOf("http://") == 0) {
						m_NewVersionUrl = url;
						showUpdateDialog();
					}
				}
					break;
				}
		}
	};

	private OnClickListener m_BtclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A missing or unparsable tag gives -1, which the range check rejects along with any
			// index past the current m_BtADs.
			int index = Misc.toInt(Misc.toString(v.getTag()), -1);
			if (index > -1 && index < m_BtADs.size()) {
				onAdPressing(m_BtADs.get(index).getUrl());
				onEventLog("AD_BOTTON_CLICK", m_BtADs.get(index)
						.getPersistenceId().getOrdinal());
			}
		}
	};

	private void showUpdateDialog() {
		final Uri uri = Uri.parse(m_NewVersionUrl);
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
		// The message is "v" plus the version, then a tab and the changelog when content is
		// present; either part is left out when empty.
		StringBuilder sb = new StringBuilder();
		if (version != null && version.length() > 0) {
			sb.append("v").append(version);
		}
		if (content != null && content.length() > 0) {
			sb.append("\t").append("更新日志：\n").append(content);
		}
		AlertDialog alert = new AlertDialog(this, "有新的版本，是否更新",
				sb.toString());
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

	private void startDownLoad(Uri uri) {
		// Any failure to start a viewer for the uri, such as no app handling it, shows a message
		// instead of crashing.
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Throwable e) {
			showmsg("更新下载链接异常");
		}
	}

	/**
	 * Records the operation and runs its load on a new thread. With no network nothing starts, so
	 * the chain stops at that step.
	 */
	private synchronized void startOperation(int action) {
		m_CurrentOP = action;
		if (m_CurrentOP > 0 && !hasNoNet()) {
			m_Thread = new Thread(new Runnable() {

				@Override
				public void run() {
					switch (m_CurrentOP) {
					case OPERATION_AD_TOP:
						processTopAdd(m_CurrentOP);
						break;
					case OPERATION_AD_BOTTOM:
						processBottomAdd(m_CurrentOP);
						break;
					case OPERATION_AD_BOTTOM_IMG:
						processBottomImager(m_CurrentOP);
						break;
					case OPEARTION_CHECKUPDATE:
						processCheckUpdate(m_CurrentOP);
						break;
					}
				}
			});
			m_Thread.start();
		}
	}

	/**
	 * Always sends a Message. arg1 is OK only when the city id is positive and the list is
	 * non-empty, so the handler ignores empty or missing results.
	 */
	private void processBottomAdd(int type) {
		Message msg = m_Handler.obtainMessage();
		msg.what = type;
		int cityid = m_SystemService.tryGetLocalCity(getLocation());
		if (cityid > 0) {
			List<Advertise> list = m_AdvertiseService.loadCityAdvertise(this,
					cityid);
			if (list != null && list.size() > 0) {
				msg.obj = list;
				msg.arg1 = OK;
			}
		}
		m_Handler.sendMessage(msg);
	}

	private void processBottomImager(int type) {
		Message msg = m_Handler.obtainMessage();
		msg.what = type;
		// Network is checked again before each image. A fresh Message is obtained per image,
		// because a sent Message cannot be sent again.
		if (!hasNoNet() && m_BtADs != null && m_BtADs.size() != 0) {
			for (int i = 0; i < m_BtADs.size(); i++) {
				if (hasNoNet()) {
					msg.arg1 = FAIL;
					return;
				}
				msg = m_Handler.obtainMessage();
				msg.what = type;
				msg.arg2 = i;
				msg.what = OPERATION_AD_BOTTOM_IMG;
				Bitmap bt = m_AdvertiseService.loadAdImage(this,
						m_BtADs.get(i).getImageId());
				msg.arg1 = OK;
				msg.obj = bt;
				m_Handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Always sends a Message; without network arg1 stays 0 (FAIL). A non-null but empty list still
	 * counts as OK.
	 */
	private void processTopAdd(int type) {
		Message msg = m_Handler.obtainMessage();
		msg.what = type;
		if (!hasNoNet()) {
			List<Advertise> ads = m_AdvertiseService.loadAdvertise(this, 301);
			msg.arg1 = ads != null ? OK : FAIL;
			msg.obj = ads;
		}
		m_Handler.sendMessage(msg);
	}

	/**
	 * Sends only when the network is available, so without network the top-ad load is not started
	 * from this step.
	 */
	private void processCheckUpdate(int type) {
		if (!hasNoNet()) {
			final String updateUrl = m_SystemService.getNewVersionUrl();
			Message msg = m_Handler.obtainMessage(type, updateUrl);
			m_Handler.sendMessage(msg);
		}
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... obj) {
		if (null != bitmap) {
			int type = Misc.toInt(Misc.toString(obj[0]), -1);
			if (type == IMG_TOP) {
				ImageView iv = (ImageView) obj[2];
				// The IMG_TOP tag marks the page as loaded so setTopImg will not download it
				// again.
				iv.setTag(IMG_TOP);
				hideView((View) obj[3]);
				iv.setImageBitmap(bitmap);
			} else if (type == IMG_BOTTOM) {
				ImageView iv = (ImageView) obj[2];
				hideView((View) obj[3]);
				m_Cache.put(Misc.toString(obj[1]),
						new SoftReference<Bitmap>(bitmap));
				iv.setImageBitmap(bitmap);
			}
		}

	}

	@Override
	public Bitmap asyncImage(Object... obj) {
		int type = Misc.toInt(Misc.toString(obj[0]), -1);
		return type == IMG_TOP ? m_AdvertiseService.loadAdImage(this,
				Misc.toString(obj[1])) : type == IMG_BOTTOM ? m_AdvertiseService
				.loadAdImage(this, Misc.toString(obj[1])) : null;

	}

	/**
	 * Tiles open MainActivity on the tab given by EXTRA_TAB_INDEX, with SINGLE_TOP so an instance
	 * already on top is reused. Settings and helper open their own screens. The last branch
	 * compares ids because that button has no field.
	 */
	@Override
	public void onClick(View v) {
		if (v == m_VMsg) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(MyTabActivity.EXTRA_TAB_INDEX, 1);
			startActivity(intent);
		} else if (v == m_VCenter) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(MyTabActivity.EXTRA_TAB_INDEX, 3);
			startActivity(intent);
		} else if (v == m_VSetting) {
			Intent intent = new Intent(this, SettingCenterActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (v == m_VJoinGropu || v == m_VDefault) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(MyTabActivity.EXTRA_TAB_INDEX, 0);
			startActivity(intent);
		} else if (v == m_VBuy) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(MyTabActivity.EXTRA_TAB_INDEX, 2);
			startActivity(intent);
		} else if (v == m_VHelper) {
			Intent intent = new Intent(this, HelperActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (v.getId() == R.id.btn_powerbyzuoche) {
			Intent intent = new Intent(this, AboutZuoCheActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void oncanceled() {
	}

	@Override
	public void onfind(MyLocation location) {
		// Continues the chain from the handler once a location arrives; a null location leaves the
		// bottom ads unloaded.
		if (location != null && !isFinishing() && !isDestroyed()) {
			startOperation(OPERATION_AD_BOTTOM);
			judgeactivite();
		}

	}

	private void judgeactivite() {
		if (!isFinishing() && !isDestroyed()) {
			statActvation();
		}
	}

	private long m_Lastmodifytime = System.currentTimeMillis();

	@Override
	public void onBackPressed() {
		// Sends the task to the back instead of finishing, so the activity and its state stay
		// alive. Guide messages are removed on a background thread at most once every ten seconds.
		moveTaskToBack(true);
		if (System.currentTimeMillis() - m_Lastmodifytime > 10 * 1000) {
			m_Lastmodifytime = System.currentTimeMillis();
			new Thread(m_RemoveGuidemsg).start();
		}
	}

	private Runnable m_RemoveGuidemsg = new Runnable() {

		@Override
		public void run() {
			m_SnsService.removeGuideMsg();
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
						// For "101-abc" this takes "abc" and passes it to ProcessLoadRoute.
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
	 * Loads a route group off the main thread and keeps it in route, so onSuccess can open
	 * XianquanActivity with its id. doInBackground returns false when nothing loads.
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
			Intent intent = new Intent(IndexActivity.this,
					XianquanActivity.class);
			intent.putExtra("object", route.getPersistenceId().getId());
			IndexActivity.this.startActivity(intent);
		}
	}

	/**
	 * On a background thread, reports activation through m_SystemService and stores the returned
	 * flag under "system_hasactivate". The waiting flag is true only when the app is not yet
	 * activated, no group has been joined and the stored time string is non-empty.
	 */
	private void statActvation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean iswaitingActivie = false;
				if (!hasNoNet()) {
					String m_LastTime = m_Sp.getString(
							"updated_at2130903229", "");
					if (!m_Sp.getBoolean("system_hasactivate",
							false)
							&& !PageHelp.hadJoinedXQ(IndexActivity.this)
							&& !Misc.isEmpty(m_LastTime)) {
						iswaitingActivie = true;
					}
					boolean issuccess = m_SystemService.statActvation(
							getLocation(), iswaitingActivie);
					// Every report overwrites the stored flag, so a failed report sets it back to
					// false; the synchronous commit runs off the main thread.
					m_Sp.edit()
							.putBoolean("system_hasactivate",
									issuccess).commit();
				}

			}
		}).start();
	}
}
