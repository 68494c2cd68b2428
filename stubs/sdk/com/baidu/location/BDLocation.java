/*
 * Stand-in for the Baidu location SDK: one location result. Written from the app's callers; not the
 * real SDK. Coordinates are the device's own (WGS-84), not BD-09: see LocationClient.
 */
package com.baidu.location;

import android.location.Location;

/**
 * 一次定位结果。
 */
public final class BDLocation {
	private final Location m_Location;

	BDLocation(Location location) {
		m_Location = location;
	}

	/** 经度（度）。 */
	public double getLongitude() {
		return m_Location.getLongitude();
	}

	/** 纬度（度）。 */
	public double getLatitude() {
		return m_Location.getLatitude();
	}

	/** 精度半径（米）。 */
	public float getRadius() {
		return m_Location.getAccuracy();
	}

	/** 速度，单位与系统定位相同（米/秒）。 */
	public float getSpeed() {
		return m_Location.getSpeed();
	}

	/** 方向角（度），the name keeps the SDK's spelling. */
	public float getDerect() {
		return m_Location.getBearing();
	}
}
