/*
 * Shows stations on a map around the user's position, in one of two modes chosen by whether a
 * point arrives in the "object" extra. At startup the user's position comes from a last-known fix
 * or a fresh FindLocation lookup, and both routes continue in initSign. With a point, that single
 * station is converted to BD09, labelled and fitted into view. Without one, a worker thread looks
 * up nearby stations from the "earthpoint" extra and posts message 2 to the handler, which labels
 * them, fits them and fills a pop-up list. fitPoints computes a bounding box on another thread and
 * posts message 1 to centre and zoom. Choosing a station returns its name to MainActivity's route
 * tab.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.gis.EarthPoint;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.location.MyLocationListener;
import com.norsato.location.MyLocationProvider;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.MyTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommonPoiMapActivity extends FragmentBaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, MKGeneralListener,
		MyLocationListener, LocationListener, FindLocation.LocationListener {

	private MapController m_MapController;
	private MapView m_Map;
	/**
	 * Taken from the "object" extra; when it is null the screen runs in nearby-stations mode.
	 */
	private EarthPointExt m_CurrPoint;
	/**
	 * The user's position in microdegree integers, set by initSign. It places the "my position"
	 * label and is the target of the centre button.
	 */
	private GeoPoint m_MyGpt;
	private MyLocationProvider m_LocationProvider;
	private BMapManager m_BMapManager;
	private MyLocationOverlay m_MyLocationOverlay;
	private TrafficService m_TrafficService;
	/**
	 * Written by the worker thread in StartThread and read by the handler when message 2 arrives.
	 */
	private List<PortStation> m_LocateStations;
	private Thread m_Thread;
	private ImageButton m_BtnZoomIn;
	private ImageButton m_BtnZoomOut;
	private ImageButton m_BtnAroundStat;
	private ListView lv_Around_Stat;
	/**
	 * Selects whether a chosen station name is sent back under the "start" or the "dest" extra
	 * key.
	 */
	private boolean m_IsStart;
	private ImageButton m_BtnCenter;
	private View m_PositionModal;
	private boolean isAround = false;
	private AroundStatAdapter m_AroundStatAdapter;
	/**
	 * Set in onDestroy so that messages still arriving from worker threads are ignored.
	 */
	private boolean m_Destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_LocationProvider = getBuyApplication().getLocationProvider();
		m_BMapManager = new BMapManager(this);
		// The map manager is initialised before the layout containing the MapView is inflated.
		m_BMapManager.init("YOUR_BAIDU_MAP_KEY", this);
		setContentView(R.layout.common_poi_map);
		Intent intent = getIntent();
		m_CurrPoint = (EarthPointExt) intent.getSerializableExtra("object");
		m_IsStart = intent.getBooleanExtra("is_start", false);
		// In nearby mode the header's right button becomes a menu toggle for the overlay holding
		// the station list. These views stay null in single-station mode.
		if (null == m_CurrPoint) {
			isAround = true;
			m_VtitleRight = m_BtnAroundStat = (ImageButton) findViewById(R.id.v_headRight);
			m_BtnAroundStat.setImageDrawable(getResources().getDrawable(
					R.drawable.style_btn_menu));
			m_PositionModal = findViewById(R.id.positionM);
			lv_Around_Stat = (ListView) findViewById(R.id.lv_around_stat);
			m_BtnAroundStat.setOnClickListener(this);
			m_PositionModal.setOnClickListener(this);
			m_AroundStatAdapter = new AroundStatAdapter();
			lv_Around_Stat.setAdapter(m_AroundStatAdapter);
			lv_Around_Stat.setOnItemClickListener(this);
		}
		initHeader("站点位置", true);
		m_TrafficService = m_DataSource.getService(TrafficService.class);
		m_Map = (MapView) findViewById(R.id.poiMap);
		m_Map.setBuiltInZoomControls(false);
		m_MapController = m_Map.getController();
		m_MyLocationOverlay = new MyLocationOverlay(m_Map);
		m_MyLocationOverlay.disableCompass();
		m_Map.getOverlays().add(m_MyLocationOverlay);
		m_BtnZoomIn = (ImageButton) findViewById(R.id.btn_zoom_in);
		m_BtnZoomOut = (ImageButton) findViewById(R.id.btn_zoom_out);
		m_BtnCenter = (ImageButton) findViewById(R.id.btn_center);
		m_BtnZoomIn.setOnClickListener(this);
		m_BtnZoomOut.setOnClickListener(this);
		m_BtnCenter.setOnClickListener(this);
		m_MapController.setZoom(10);
		// 24 * 60 * 60 * 1000 is one day expressed in milliseconds.
		MyLocation location = m_LocationProvider
				.getLastKnownLocation(24 * 60 * 60 * 1000);
		// With a cached fix, markers are placed immediately. Otherwise onfind performs the same
		// two steps once FindLocation reports.
		if (null != location) {
			onLocationChanged(location);
			initSign();
		} else {
			getPoi();
		}
	}

	/**
	 * Converts the overlay position from degrees to truncated microdegrees, so latitude 39.915
	 * becomes 39915000. If the overlay has no position, m_MyGpt stays null.
	 */
	private void initSign() {
		if (m_MyLocationOverlay.getMyLocation() != null) {
			m_MyGpt = new GeoPoint(
					(int) (m_MyLocationOverlay.getMyLocation().latitude * 1E6),
					(int) (m_MyLocationOverlay.getMyLocation().longitude * 1E6));
		}
		if (null != m_CurrPoint) {
			isAround = false;
			List<GeoPoint> gplist = new ArrayList<GeoPoint>();
			List<String> names = new ArrayList<String>();
			EarthPointExt ep = m_CurrPoint;
			// Points not already in BD09 are converted, because the overlay and map centre are fed
			// BD09 coordinates (getBdLat/getBdLon).
			gplist.add(toGeopoint((!ep.isBaidu09()) ? EarthPointExt.toBaidu09(ep) : ep));
			names.add(getIntent().getStringExtra("stationName"));
			initpopview(gplist, names);
			fitPoints(gplist, handler);
		} else {
			// In nearby mode the station lookup takes the raw "earthpoint" string from the intent.
			String str = getIntent().getStringExtra("earthpoint");
			StartThread(str);
		}
	}

	/**
	 * 根据定位出车站或无法定位获取当前位置
	 */
	private void getPoi() {
		FindLocation fl = new FindLocation(this);
		fl.setLoactionListener(this);
		fl.setAccuracy(5000);
		fl.find();
	}

	@Override
	public void onfind(MyLocation location) {
		// A null location is ignored, leaving the map without markers.
		if (location != null) {
			onLocationChanged(location);
			initSign();
		}

	}

	@Override
	public void oncanceled() {

	}

	private void StartThread(final String ep) {
		m_Thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on a plain thread. The handler is only told when at least one station came
				// back, and the field is assigned before the message is sent.
				m_LocateStations = m_TrafficService.locateStations(ep);
				if (m_LocateStations != null && m_LocateStations.size() > 0) {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		});
		m_Thread.start();
	}

	/**
	 * 添加自定义view 
	 */

	private void initpopview(List<GeoPoint> gplist, List<String> names) {
		// gplist and names are parallel lists. Each label is appended to the MapView's children,
		// anchored bottom-centre at its point.
		for (int i = 0; i < gplist.size(); i++) {
			View popview = LayoutInflater.from(this).inflate(
					R.layout.map_tap_view, null);
			TextView address_tv = (TextView) popview
					.findViewById(R.id.tv_address);
			address_tv.setText(names.get(i));
			m_Map.addView(popview, m_Map.getChildCount(),
					new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
							MapView.LayoutParams.WRAP_CONTENT, gplist.get(i),
							MapView.LayoutParams.BOTTOM_CENTER));
			//周边站点模式下可点击选择站点
			if (isAround) {
				// Tapping a label reads its own text and sends it to MainActivity's route tab.
				// CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity and
				// reuses that instance.
				popview.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView address_tv = (TextView) v
								.findViewById(R.id.tv_address);
						Intent intent = new Intent(CommonPoiMapActivity.this,
								MainActivity.class);
						intent.putExtra(MyTabActivity.EXTRA_TAB_NAME,
								RouteActivity.class.getSimpleName());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						String mark = m_IsStart ? "start" : "dest";
						intent.putExtra(mark,
								Misc.toString(address_tv.getText()));
						startActivity(intent);
						finish();
					}
				});
			}
		}
		
		//我的位置标签
		View mypop = LayoutInflater.from(this).inflate(R.layout.map_tap_view, null);
		TextView address_tv = (TextView) mypop.findViewById(R.id.tv_address);
		address_tv.setText(R.string.myposition);
		// The "my position" label is only added when the user's point is known.
		if (m_MyGpt != null) {
			m_Map.addView(mypop, m_Map.getChildCount(),
					new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
							MapView.LayoutParams.WRAP_CONTENT, m_MyGpt,
							MapView.LayoutParams.BOTTOM_CENTER));
		}
	}

	/**
	 * Created on the UI thread during construction, so both worker threads' results are applied to
	 * views on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (m_Destroyed) {
				return;
			}

			if (msg.what == 1 && msg.obj != null) {
				CenterGeoPtModel gpm = (CenterGeoPtModel) msg.obj;
				m_MapController.setCenter(gpm.getCenterGeoPoint());
				// Adds 1500 microdegrees to each span so the zoom box is slightly larger than the
				// outermost points. For example, spans of 20000 and 30000 become 21500 and 31500.
				m_MapController.zoomToSpan(gpm.getSpanLatDelta() + 1500,
						gpm.getSpanLngDelta() + 1500);
				m_Map.refresh();
			} else if (msg.what == 2) {
				List<GeoPoint> gplist = new ArrayList<GeoPoint>();
				List<String> names = new ArrayList<String>();
				for (int i = 0; i < m_LocateStations.size(); i++) {
					PortStation p = m_LocateStations.get(i);
					EarthPointExt ep = p.getPoint();
					gplist.add((!ep.isBaidu09()) ? toGeopoint(EarthPointExt
							.toBaidu09(ep)) : toGeopoint(ep));
					names.add(p.getName());
				}
				initpopview(gplist, names);
				fitPoints(gplist, handler);
				// The adapter receives the same list object, not a copy.
				m_AroundStatAdapter.setDate(m_LocateStations);
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		m_Map.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onLocationChanged(MyLocation location) {
		// The overlay and the map centre both use the location's BD09 coordinates.
		LocationData data = new LocationData();
		data.longitude = location.getBdLon();
		data.latitude = location.getBdLat();
		data.accuracy = location.accuracy;
		m_MyLocationOverlay.setData(data);
		m_MapController.setCenter(toGeopoint(location.getBdLon(),
				location.getBdLat()));
		m_Map.refresh();
	}

	/**
	 * GeoPoint takes latitude first, in truncated microdegrees. Longitude 116.404 with latitude
	 * 39.915 gives GeoPoint(39915000, 116404000).
	 */
	public GeoPoint toGeopoint(double lon, double lat) {
		return new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
	}

	private GeoPoint toGeopoint(EarthPoint ep) {
		// Invalid points map to GeoPoint(0, 0).
		return ep.isInvalid() ? new GeoPoint(0, 0) : toGeopoint(ep.lon, ep.lat);
	}

	@Override
	public void onGetNetworkState(int state) {
		// Error code 1 is pushed for every network state value, whatever it is.
		getBuyApplication().getErrorHandler().pushError(1);
	}

	@Override
	public void onGetPermissionState(int state) {

	}

	@Override
	protected void onDestroy() {
		// The flag is set and pending messages are cleared before the map is destroyed, so a late
		// handler message cannot touch it.
		m_Destroyed = true;
		handler.removeCallbacksAndMessages(null);
		m_Map.destroy();
		m_BMapManager.destroy();
		super.onDestroy();
	}

	/**
	 * Waits 100 ms on its own thread, then builds a bounding box that starts at the user's
	 * position so the user stays in view. With the user at (39900000, 116300000) and one station
	 * at (39920000, 116400000), the centre is (39910000, 116350000) with spans of 20000 and
	 * 100000. Nothing is posted when the overlay has no position.
	 */
	public void fitPoints(final List<GeoPoint> geoPoints, final Handler handler) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				if (m_MyLocationOverlay.getMyLocation() != null) {

					int max_latitu = (int) (m_MyLocationOverlay.getMyLocation().latitude * 1E6);
					int min_latitu = (int) (m_MyLocationOverlay.getMyLocation().latitude * 1E6);
					int max_long = (int) (m_MyLocationOverlay.getMyLocation().longitude * 1E6);
					int min_long = (int) (m_MyLocationOverlay.getMyLocation().longitude * 1E6);
					for (int i = 0; i < geoPoints.size(); i++) {
						GeoPoint pt = geoPoints.get(i);
						max_latitu = Math.max(max_latitu, pt.getLatitudeE6());
						min_latitu = Math.min(min_latitu, pt.getLatitudeE6());
						max_long = Math.max(max_long, pt.getLongitudeE6());
						min_long = Math.min(min_long, pt.getLongitudeE6());
					}
					GeoPoint center = new GeoPoint((max_latitu + min_latitu) / 2,
							(max_long + min_long) / 2);
					Message msg = handler.obtainMessage();
					msg.obj = new CenterGeoPtModel(max_latitu - min_latitu, max_long
							- min_long, center);
					msg.what = 1;
					handler.sendMessage(msg);
				}
			};
		}.start();

	}

	/**
	 * Carries the box spans and centre from fitPoints' thread to the handler in msg.obj.
	 */
	class CenterGeoPtModel {
		int spanLatDelta;
		int spanLngDelta;
		GeoPoint centerGeoPoint;

		public CenterGeoPtModel() {
		}

		public CenterGeoPtModel(int spanLatDelta, int spanLngDelta,
								GeoPoint centerGeoPoint) {
			super();
			this.spanLatDelta = spanLatDelta;
			this.spanLngDelta = spanLngDelta;
			this.centerGeoPoint = centerGeoPoint;
		}

		public GeoPoint getCenterGeoPoint() {
			return centerGeoPoint;
		}

		public void setCenterGeoPoint(GeoPoint centerGeoPoint) {
			this.centerGeoPoint = centerGeoPoint;
		}

		public int getSpanLatDelta() {
			return spanLatDelta;
		}

		public void setSpanLatDelta(int spanLatDelta) {
			this.spanLatDelta = spanLatDelta;
		}

		public int getSpanLngDelta() {
			return spanLngDelta;
		}

		public void setSpanLngDelta(int spanLngDelta) {
			this.spanLngDelta = spanLngDelta;
		}
	}

	@Override
	public void onClick(View v) {
		// Reference comparisons pick the tapped view. In single-station mode m_BtnAroundStat and
		// m_PositionModal are null and never match.
		if (m_BtnAroundStat == v) {
			Animation fade_in = AnimationUtils.loadAnimation(
					CommonPoiMapActivity.this, R.anim.fade_in);
			m_PositionModal.setVisibility(View.VISIBLE);
			m_PositionModal.startAnimation(fade_in);
		} else if (m_PositionModal == v) {
			Animation anim = AnimationUtils.loadAnimation(
					CommonPoiMapActivity.this, R.anim.fade_out);
			m_PositionModal.startAnimation(anim);
			m_PositionModal.setVisibility(View.GONE);
		} else if (m_BtnCenter == v) {
			if (null != m_MyGpt) {
				m_MapController.animateTo(m_MyGpt);
			}
		} else if (m_BtnZoomIn == v) {
			m_MapController.zoomIn();
		} else if (m_BtnZoomOut == v) {
			m_MapController.zoomOut();
		}
	}

	/**
	 * Starts from an empty list. setDate ignores null, keeping the previous rows, and stores the
	 * given list reference.
	 */
	private class AroundStatAdapter extends BaseAdapter {
		private List<PortStation> list = Collections.emptyList();
		private LayoutInflater inflater = getLayoutInflater();

		public void setDate(List<PortStation> list) {
			if (null != list) {
				this.list = list;
				notifyDataSetChanged();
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
			// Recycled rows reuse their Holder from the tag, so findViewById runs only when a row
			// is first inflated.
			View cv = convertView;
			PortStation ps = list.get(position);
			Holder hd;
			if (cv == null) {
				cv = inflater.inflate(R.layout.locate_station, null);
				hd = new Holder();
				hd.stat_name = (TextView) cv.findViewById(R.id.tv_station_name);
				hd.stat_distance = (TextView) cv.findViewById(R.id.tv_distance);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			hd.stat_name.setText(ps.getName());
			// The distance is shown with a metre suffix.
			hd.stat_distance.setText(ps.getDistacnce() + "米");
			return cv;
		}

		private class Holder {
			TextView stat_name;
			TextView stat_distance;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The station name is read from the row's text view, and navigation then matches a label
		// tap on the map.
		TextView tv= (TextView) v.findViewById(R.id.tv_station_name);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MyTabActivity.EXTRA_TAB_NAME,
				RouteActivity.class.getSimpleName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String mark = m_IsStart ? "start" : "dest";
		intent.putExtra(mark, Misc.toString(tv.getText()));
		startActivity(intent);
		finish();
	}

	/**
	 * Does the same station lookup through AbstractAsyncTask. doInBackground returns true for any
	 * non-null list, including an empty one, and onSuccess labels the points, fits them and fills
	 * the list.
	 */
	protected class LocateStationTask extends
			AbstractAsyncTask<String, Boolean> {
		List<PortStation> stations;
		List<GeoPoint> gplist = new ArrayList<GeoPoint>();
		List<String> names = new ArrayList<String>();

		public LocateStationTask(Activity activity, String msg) {
			super(activity, null, false, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			stations = m_TrafficService.locateStations(params[0]);
			return (stations != null) ? true : false;
		}

		@Override
		protected void onSuccess() {
			for (int i = 0; i < stations.size(); i++) {
				PortStation p = stations.get(i);
				EarthPointExt ep = p.getPoint();
				gplist.add((!ep.isBaidu09() ? toGeopoint(EarthPointExt
						.toBaidu09(ep)) : toGeopoint(ep)));
				names.add(p.getName());
			}
			initpopview(gplist, names);
			fitPoints(gplist, handler);
			m_AroundStatAdapter.setDate(stations);
		}
	}

	/**
	 * The platform LocationListener callbacks are empty; position updates arrive through the
	 * MyLocation overload of onLocationChanged instead.
	 */
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}
}
