/*
 * Stand-in for the Baidu map SDK: the map manager's status listener. Written from the app's
 * callers; not the real SDK. The stand-in uses no network and checks no key, so it never calls
 * either method.
 */
package com.baidu.mapapi;

/**
 * 地图引擎状态监听。
 */
public interface MKGeneralListener {

	/** 网络状态错误。 */
	void onGetNetworkState(int state);

	/** 授权Key校验结果。 */
	void onGetPermissionState(int state);
}
