/*
 * Stand-in for the Baidu location SDK: one location result. Written from the app's callers; not the
 * real SDK. Coordinates are BD-09, worked out from the device's WGS-84 fix (WGS-84 -> GCJ-02 -> BD-09)
 * with the app's own MarsConvert.
 */
package com.baidu.location;

import android.location.Location;

import com.norsato.gis.EarthPoint;
import com.norsato.ui.app.MarsConvert;

/**
 * 一次定位结果。
 */
public final class BDLocation {
	private final Location m_Location;
	/** 百度坐标（BD-09） */
	private final EarthPoint m_Bd09;

	BDLocation(Location location) {
		m_Location = location;
		m_Bd09 = MarsConvert.wgs84ToBaidu09(new EarthPoint(location.getLongitude(), location.getLatitude()));
	}

	/** 经度（度，BD-09）。 */
	public double getLongitude() {
		return m_Bd09.lon;
	}

	/** 纬度（度，BD-09）。 */
	public double getLatitude() {
		return m_Bd09.lat;
	}

	/** 精度半径（米）。 */
	public float getRadius() {
		return m_Location.getAccuracy();
	}

	/** 速度，单位与系统定位相同（米/秒）。 */
	public float getSpeed() {
		// This is metres per second, as Android gives it, where the real SDK reports km/h.
		return m_Location.getSpeed();
	}

	/** 方向角（度），the name keeps the SDK's spelling. */
	public float getDerect() {
		return m_Location.getBearing();
	}
}
