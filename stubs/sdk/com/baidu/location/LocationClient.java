/*
 * Stand-in for the Baidu location SDK: a client that hands on to Android's LocationManager; not the
 * real SDK. It reports the newest last known location of the GPS and NETWORK providers.
 * The device's WGS-84 fix is reported as BD-09 ("bd09ll"), whatever coordinate type is set (see
 * BDLocation).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位客户端。Results are delivered on the main thread, after start() and after each
 * requestLocation() while started.
 */
public final class LocationClient {
	private final LocationManager m_LocationManager;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> m_Listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption m_Option = new LocationClientOption();
	private boolean m_Started;

	private final Runnable m_Report = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};

	public LocationClient(Context context) {
		m_LocationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		m_Option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		m_Listeners.add(listener);
	}

	/**
	 * 启动定位，并报告一次当前位置。
	 */
	public void start() {
		m_Started = true;
		m_Handler.post(m_Report);
	}

	/**
	 * 停止定位；a report already posted is dropped.
	 */
	public void stop() {
		m_Started = false;
		m_Handler.removeCallbacks(m_Report);
	}

	public boolean isStarted() {
		return m_Started;
	}

	/**
	 * 请求一次定位。
	 *
	 * @return 0 when the request is queued, 1 when the client is not started (nothing is reported)
	 */
	public int requestLocation() {
		// Only 0 and 1 are returned. Without listeners this still answers 0, and requests are
		// never refused as too frequent, unlike the real client's codes 2 and 6.
		if (!m_Started) {
			return 1;
		}
		m_Handler.post(m_Report);
		return 0;
	}

	/**
	 * Without any known fix, nobody is called.
	 */
	private void report() {
		if (!m_Started) {
			return;
		}
		final Location fix = newestFix();
		if (fix == null) {
			return;
		}
		final BDLocation location = new BDLocation(fix);
		for (BDLocationListener l : new ArrayList<BDLocationListener>(m_Listeners)) {
			l.onReceiveLocation(location);
		}
	}

	private Location newestFix() {
		if (m_LocationManager == null) {
			return null;
		}
		final List<String> providers = m_LocationManager.getAllProviders();
		Location newest = null;
		for (String name : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!providers.contains(name)
					|| (LocationManager.GPS_PROVIDER.equals(name) && !m_Option.m_OpenGps)) {
				continue;
			}
			final Location loc;
			try {
				loc = m_LocationManager.getLastKnownLocation(name);
			} catch (SecurityException e) {
				// Without the location permission the device gives no fix.
				continue;
			}
			if (loc != null && (newest == null || loc.getTime() > newest.getTime())) {
				newest = loc;
			}
		}
		return newest;
	}
}
