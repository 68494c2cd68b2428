/*
 * Stand-in for the Baidu map SDK: the data shown by MyLocationOverlay. Written from the app's
 * callers; not the real SDK.
 */
package com.baidu.mapapi.map;

/**
 * "我的位置"数据，经纬度单位为度。
 */
public final class LocationData {
	public double latitude;
	public double longitude;
	/** 精度（米）。 */
	public float accuracy;
	/** 方向（度）。 */
	public float direction;
}
