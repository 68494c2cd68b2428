/*
 * Immutable snapshot of one location fix in WGS-84, with its BD09 form either supplied up front or
 * computed on first request. The value 255, outside any valid coordinate, marks the BD09 pair as
 * not yet known. resolve() replaces it through MarsConvert on the first call to getBdLon or
 * getBdLat, and later calls return the stored pair. time is always set at construction from the
 * system clock.
 */
package com.norsato.location;

import com.norsato.gis.EarthPoint;
import com.norsato.ui.app.MarsConvert;

import java.io.Serializable;

/**
 * 定位返回
 */
public final class MyLocation implements Serializable {

	/**
	 * 经度（WGS-84）
	 */
	public final double lon;

	/**
	 * 纬度（WGS-84）
	 */
	public final double lat;

	/**
	 * BD09坐标系下的经度
	 */
	private double resolvedLongitude = 255D;

	/**
	 * BD09坐标系下的纬度
	 */
	private double resolvedLatitude = 255D;

	/**
	 * 精度
	 */
	public final float accuracy;

	/**
	 * 速度
	 */
	public final float speed;

	/**
	 * 方位角
	 */
	public final float bearing;

	/**
	 * 定位时间
	 */
	public final long time;

	/**
	 * b_longitude and b_latitude are BD09 values. Passing 255 defers them to resolve().
	 */
	private MyLocation(double lon, double lat, double b_longitude, double b_latitude,
			float accuracy, float speed, float bearing, long time) {
		this.lon = lon;
		this.lat = lat;
		this.resolvedLongitude = b_longitude;
		this.resolvedLatitude = b_latitude;
		this.accuracy = accuracy;
		this.speed = speed;
		this.bearing = bearing;
		this.time = time;
	}

	/**
	 * 创建一个点，百度坐标在需要时再计算。
	 */
	public MyLocation(double lon, double lat, float accuracy,
			float speed, float bearing) {
		// time is the construction moment, not the time reported by the source.
		this(lon, lat, 255D, 255D, accuracy, speed, bearing,
				System.currentTimeMillis());
	}

	/**
	 * 创建一个已知百度坐标的点。
	 */
	public MyLocation(double lon, double lat, double b_longitude, double b_latitude,
			float accuracy,
			float speed, float bearing) {
		// Use this when the source already reports BD09, so the getters never need to convert.
		this(lon, lat, b_longitude, b_latitude, accuracy, speed, bearing,
				System.currentTimeMillis());
	}

	/**
	 * A stored 255 means not yet converted, so the conversion runs only on the first getter call
	 * that needs it.
	 */
	private void resolve() {
		// Either value at 255 triggers conversion of both, so a known BD09 longitude passed with a
		// 255 latitude is overwritten too.
		if (resolvedLongitude == 255D || resolvedLatitude == 255D) {
			// fromLocation does no range check, so out-of-range lon and lat go straight into the
			// conversion.
			final EarthPoint p = MarsConvert
					.wgs84ToBaidu09(EarthPoint.fromLocation(this));
			// Once both fields hold values other than 255, later getter calls skip the conversion.
			resolvedLongitude = p.lon;
			resolvedLatitude = p.lat;
		}
	}

	/**
	 * 返回Baidu坐标系下的经度。
	 */
	public final double getBdLon() {
		resolve();
		return resolvedLongitude;
	}

	/**
	 * 返回Baidu坐标系统下的纬度。
	 */
	public final double getBdLat() {
		resolve();
		return resolvedLatitude;
	}
}
