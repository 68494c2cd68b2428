/*
 * Stand-in for the Baidu location SDK: the listener the client reports to. Written from the app's
 * callers; not the real SDK.
 */
package com.baidu.location;

/**
 * 定位结果监听器。
 */
public interface BDLocationListener {

	/**
	 * 收到一次定位结果，在主线程调用。
	 */
	void onReceiveLocation(BDLocation location);

	/**
	 * 收到周边POI结果。The stand-in never looks up POIs, so this is never called.
	 */
	void onReceivePoi(BDLocation location);
}
