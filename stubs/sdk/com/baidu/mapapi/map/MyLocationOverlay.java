/*
 * Stand-in for the Baidu map SDK: the "my location" overlay. Written from the app's callers; not the
 * real SDK. It keeps the data the app sets; nothing is drawn and there is no compass.
 */
package com.baidu.mapapi.map;

/**
 * "我的位置"覆盖物。
 */
public final class MyLocationOverlay extends Overlay {
	/** Set on the main thread, read by the app from a worker thread. */
	private volatile LocationData m_Data;

	public MyLocationOverlay(MapView mapView) {
	}

	/** There is no compass to turn off. */
	public void disableCompass() {
	}

	public void setData(LocationData data) {
		m_Data = data;
	}

	/**
	 * @return the data last set, or null before the first setData
	 */
	public LocationData getMyLocation() {
		return m_Data;
	}
}
