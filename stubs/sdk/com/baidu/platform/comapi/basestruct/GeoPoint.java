/*
 * Stand-in for the Baidu map SDK: a map point in microdegrees. Written from the app's callers; not
 * the real SDK.
 */
package com.baidu.platform.comapi.basestruct;

/**
 * 地图上的点，经纬度乘以1E6。
 */
public final class GeoPoint {
	private final int m_LatitudeE6;
	private final int m_LongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		m_LatitudeE6 = latitudeE6;
		m_LongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return m_LatitudeE6;
	}

	public int getLongitudeE6() {
		return m_LongitudeE6;
	}
}
