/*
 * Shows a pull-to-refresh list of stations near the user's position for the value passed in the
 * intent's "object" extra. Each refresh goes through getpoi: with a valid cached location it
 * starts the background load at once; otherwise it asks FindLocation for a fix, and onfind stores
 * the fix and then loads. ProcessStation queries the traffic service off the main thread and
 * either hands the list to the adapter or shows a message in the refresh view. Tapping a row dials
 * the station's first consult phone number.
 */
package com.norsato.chezhang.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.LocationExt;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.app.RefreshListView;

import java.util.Collections;
import java.util.List;

/** 周边站点信息。 */
public class StationInfoActivity extends FragmentBaseActivity implements RefreshListView.PullToRefreshListener,
		AdapterView.OnItemClickListener, FindLocation.LocationListener {
	private TrafficService m_TrafficService;
	private LocationExt m_Location;
	/**
	 * Start value from the intent, sent with every station query.
	 */
	private String m_Start;
	private ListView m_LvStation;
	private StatonAdpater m_Adapter;
	private RefreshListView m_RefreshView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stationinfo);
		m_Start = Misc.toString(getIntent().getStringExtra("object"));
		initHeader("周边站点信息", true);
		m_TrafficService = m_DataSource.getService(TrafficService.class);
		m_RefreshView = (RefreshListView) findViewById(R.id.refreshable_view);
		m_RefreshView.init();
		m_RefreshView.setOnRefreshListener(this, R.layout.stationinfo);
		m_LvStation = (ListView) findViewById(R.id.lv_station);
		m_Adapter = new StatonAdpater();
		m_LvStation.setAdapter(m_Adapter);
		m_LvStation.setOnItemClickListener(this);
		// Requests a refresh as soon as the screen is built, so the list can load without the user
		// pulling first.
		m_RefreshView.performRefreshing();
	}

	@Override
	public void onRefresh(ListView listview) {
		getpoi();
	}

	private void loadStation() {
		new ProcessStation().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the row's station back from the adapter so the number dialed matches the row that
		// was tapped.
		PortStation sr = (PortStation) ((Adapter) parent.getAdapter()).getItem(position);
		String[] lines = sr.getConsultPhones();
		if (lines != null && lines.length > 0) {
			PageHelp.toDial(this, Misc.filterScpecialChar(lines[0]));
		}
	}

	private void getpoi() {
		// m_Location is set only in onfind, so the first refresh always looks up the position and
		// later refreshes reuse it.
		if (m_Location != null && m_Location.isValid()) {
			loadStation();
		} else {
			FindLocation find = new FindLocation(this);
			find.setLoactionListener(this);
			find.setAccuracy(5000);
			find.find();
		}
	}

	@Override
	public void onfind(MyLocation location) {
		if (location == null) {
			showmsg(R.string.locationfail);
		} else {
			// A fix with a zero or negative longitude or latitude is dropped and no load starts.
			if (location.lon > 0 && location.lat > 0) {
				// Accuracy is truncated to an int before it is stored with the point.
				EarthPointExt ep = EarthPointExt.valueOf(location.lon, location.lat, (int) (location.accuracy));
				m_Location = new LocationExt(ep);
				loadStation();
			}
		}
	}

	@Override
	public void oncanceled() {
	}

	/**
	 * Must only run once m_Location is set, because doInBackground reads m_Location.point.
	 */
	private class ProcessStation extends AsyncTask<Void, Void, List<PortStation>> {

		@Override
		protected List<PortStation> doInBackground(Void... params) {
			return m_TrafficService.loadCityStations(m_Start, getLocation(m_Location.point));
		}

		@Override
		protected void onPostExecute(List<PortStation> result) {
			// The spinner and any earlier message are cleared on every outcome, before the result
			// is checked.
			m_RefreshView.finishRefreshing();
			m_RefreshView.hideMsg();
			// A null result, or needExcute returning false, shows the load-failure text; an empty
			// list shows the no-stations text and leaves the previous rows in place.
			if (result != null && needExcute(this)) {
				if (result.size() > 0) {
					m_Adapter.setData(result);
				} else {
					m_RefreshView.showMsg("抱歉！没有查到附近有合适的站点~");
				}
			} else {
				m_RefreshView.showMsg("数据加载失败~");
			}
		}

	}

	/**
	 * Starts with an empty list so getCount is 0 before the first load; setData ignores null.
	 */
	private class StatonAdpater extends BaseAdapter {
		private LayoutInflater inflater;
		private List<PortStation> list;

		{
			inflater = getLayoutInflater();
			list = Collections.emptyList();
		}

		public void setData(List<PortStation> list) {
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
		public PortStation getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			PortStation st = getItem(position);
			Holder hd;
			// Row views are inflated once and their child views cached in a Holder tag for reuse.
			if (cv == null) {
				hd = new Holder();
				cv = inflater.inflate(R.layout.stationinfo_item, null);
				hd.name = (TextView) cv.findViewById(R.id.tv_name);
				hd.distance = (TextView) cv.findViewById(R.id.tv_distance);
				hd.address = (TextView) cv.findViewById(R.id.tv_address);
				hd.phone = (TextView) cv.findViewById(R.id.tv_phone);
				cv.setTag(hd);
			} else {
				hd = (Holder) cv.getTag();
			}
			hd.name.setText(st.getName());
			String dis = PageHelp.formatMileage(st.getDistacnce());
			// The distance line is hidden when the formatted mileage is empty.
			if (Misc.isEmpty(dis)) {
				hideView(hd.distance);
			} else {
				showView(hd.distance);
				hd.distance.setText(dis);
			}
			hd.address.setText(st.getAddress());
			String[] lines = st.getConsultPhones();
			// Only the first consult number is shown, the same one onItemClick dials.
			if (lines != null && lines.length > 0) {
				hd.phone.setText("电话：" + lines[0]);
				showView(hd.phone);
			} else {
				hideView(hd.phone);
			}
			return cv;
		}

		private class Holder {
			TextView name;
			TextView distance;
			TextView address;
			TextView phone;
		}

	}
}
