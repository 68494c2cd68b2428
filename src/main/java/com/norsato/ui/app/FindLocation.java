/*
 * find() starts a fresh provider and a 20-second timeout. Fixes arrive through onLocationChanged
 * and are filtered by accuracy, and deliver() lets exactly one outcome through per find: either a
 * fix or the timeout's null. The m_Done flag, guarded by this, is the shared state that stops both
 * from reporting. find() resets it, so the same object can be reused.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norsato.gis.EarthPoint;
import com.norsato.location.MyLocation;
import com.norsato.location.MyLocationListener;
import com.norsato.location.MyLocationProvider;

/**
 * 一次定位：取第一个精度不超过设定值的定位结果，在界面线程回调一次；超时未定位到时回调onfind(null)。
 */
public class FindLocation implements MyLocationListener {

	/**
	 * 等待定位的最长时间（毫秒）
	 */
	static final long TIMEOUT = 20 * 1000L;

	/**
	 * 定位监听器
	 */
	public static interface LocationListener {

		/**
		 * 在界面线程调用；location为null表示定位失败。
		 */
		void onfind(MyLocation location);

		/**
		 * 定位被取消。FindLocation自身以onfind(null)报告失败，不调用此方法。
		 */
		void oncanceled();
	}

	private final Activity m_Host;

	private final Handler m_Handler = new Handler(Looper.getMainLooper());

	private MyLocationProvider m_Provider;

	private LocationListener m_Listener;

	/**
	 * 可接受的最大精度半径（米）
	 */
	private int m_Accuracy = Integer.MAX_VALUE;

	private boolean m_Done;

	private final Runnable m_Timeout = new Runnable() {
		@Override
		public void run() {
			deliver(null);
		}
	};

	public FindLocation(Activity host) {
		m_Host = host;
	}

	public void setAccuracy(int accuracy) {
		m_Accuracy = accuracy;
	}

	public void setLoactionListener(LocationListener listener) {
		m_Listener = listener;
	}

	/**
	 * 开始定位。每次定位使用自己的定位器，回调后即停止。
	 */
	public void find() {
		synchronized (this) {
			m_Done = false;
		}
		m_Provider = new MyLocationProvider(m_Host.getApplicationContext());
		// The timeout is posted before the listener is added, so a fix reported during addListener
		// can still cancel it.
		m_Handler.postDelayed(m_Timeout, TIMEOUT);
		m_Provider.addListener(this);
	}

	@Override
	public void onLocationChanged(MyLocation location) {
		// Fixes with a larger radius are ignored: with accuracy 50, a 30 m fix is delivered and an
		// 80 m one is not.
		if (location.accuracy <= m_Accuracy) {
			deliver(location);
		}
	}

	/**
	 * Only the first call gets through. A found point is kept as "userPoi" in "share_value"; a host
	 * that is finishing by then gets no callback.
	 */
	private void deliver(final MyLocation location) {
		synchronized (this) {
			if (m_Done) {
				return;
			}
			m_Done = true;
		}
		m_Handler.removeCallbacks(m_Timeout);
		// Unregistering here ends updates after the single delivery.
		m_Provider.removeListener(this);
		if (location != null) {
			// 用户的位置，界面的getLocation()读它
			m_Host.getSharedPreferences("share_value", Context.MODE_PRIVATE).edit()
					.putString("userPoi", new EarthPoint(location.lon, location.lat).toString()).commit();
		}
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				if (!m_Host.isFinishing()) {
					m_Listener.onfind(location);
				}
			}
		});
	}
}
