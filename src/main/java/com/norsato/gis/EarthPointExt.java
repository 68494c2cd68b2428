/*
 * Extends the coordinate point with accuracy, speed and bearing, and uses the accuracy value to
 * mark the coordinate system. toBaidu09 converts through MarsConvert and raises accuracy to 9999
 * or more. isBaidu09 and isWgs84 read that marker back, and toWgs84 converts back. Text
 * round-trips as "lng,lat,acc" through toString and parsePoint. Speed and bearing survive
 * conversion but not text.
 */
package com.norsato.gis;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MarsConvert;

/**
 * 带精度、速度与方位角的坐标点。精度不小于9999的点是百度（BD-09）坐标，其余有效点是WGS-84坐标。
 *
 */
public final class EarthPointExt extends EarthPoint {

	/**
	 * 无效地点
	 */
	private static final EarthPointExt INVALID_POINT = new EarthPointExt(
			invalid.lon, invalid.lat, 0);

	/**
	 * 精度
	 */
	private final int accuracy;

	/**
	 * 速度
	 */
	private final float speed;

	/**
	 * 方位角
	 */
	private final float bearing;

	/**
	 * Speed and bearing start at 0; only toBaidu09 carries other values across, through the
	 * private constructor.
	 */
	public EarthPointExt(double lon, double lat, int accuracy) {
		this(lon, lat, accuracy, 0, 0);
	}

	private EarthPointExt(double lon, double lat, int accuracy,
			float speed, float bearing) {
		super(lon, lat);
		this.accuracy = accuracy;
		this.speed = speed;
		this.bearing = bearing;
	}

	/**
	 * 根据给定的经度与纬度来生成一个点。
	 */
	public static EarthPointExt valueOf(double lon, double lat,
			int accuracy) {
		// Out-of-range input returns the shared INVALID_POINT. An in-range point with accuracy 0
		// or less is still built, but it reports itself invalid.
		if (lon > 180 || lon < -180 || lat > 90
				|| lat < -90) {
			return INVALID_POINT;
		}
		return new EarthPointExt(lon, lat, accuracy);
	}

	/**
	 * 将点转换为百度坐标，并在精度上加9999作为转换标记
	 */
	public static EarthPointExt toBaidu09(EarthPointExt point) {
		// Invalid input, including accuracy of 0 or less, returns before any conversion.
		if (point.isInvalid()) {
			return INVALID_POINT;
		}
		final EarthPoint converted = MarsConvert.wgs84ToBaidu09(point);
		final double lon = converted.lon;
		final double lat = converted.lat;
		int accuracy;
		// Example: accuracy 30 becomes 30 + 9999 = 10029. An accuracy already at 9999 or more
		// becomes 9999 - accuracy, raised to at least 1, so 10029 gives -30, then 1, and ends as
		// 10000.
		if (point.accuracy < 9999) {
			accuracy = point.accuracy;
		} else {
			accuracy = 9999 - point.accuracy;
			if (accuracy <= 0) {
				accuracy = 1;
			}
		}
		accuracy += 9999;
		return new EarthPointExt(lon, lat, accuracy, point.speed,
				point.bearing);
	}

	/**
	 * 将百度坐标点转换回WGS-84坐标。
	 */
	public static EarthPoint toWgs84(EarthPointExt point) {
		// The return type is EarthPoint, so callers get no accuracy, speed or bearing from it.
		return MarsConvert.bd09ToWgs84(point);
	}

	/**
	 * Reads "lng,lat[,acc]". A missing accuracy defaults to 1, a fractional one is cut toward zero
	 * ("113.3,23.1,25.7" gives 25), and a non-numeric part throws NumberFormatException.
	 * Coordinates are not range-checked here.
	 */
	public static EarthPointExt parsePoint(final String str) {
		if (Misc.isEmpty(str)) {
			return INVALID_POINT;
		}
		// Splits on the same comma that toString writes.
		final String[] ss = str.split(String.valueOf(','));
		if (ss.length < 2) {
			return INVALID_POINT;
		}
		final double lon = Double.parseDouble(ss[0]);
		final double lat = Double.parseDouble(ss[1]);

		double accuracy = 1;
		if (ss.length > 2) {
			accuracy = Double.parseDouble(ss[2]);
		}
		return new EarthPointExt(lon, lat, (int) accuracy);
	}

	/**
	 * Writes the same "lng,lat,acc" layout that parsePoint() reads.
	 */
	@Override
	public final String toString() {
		// For example, a point at 113.3,23.1 with accuracy 10029 prints "113.3,23.1,10029", so the
		// BD09 marker survives a text round-trip.
		return new StringBuilder(super.toString()).append(',')
				.append(accuracy).toString();
	}

	/**
	 * Delegates to the instance method, so a null point throws NullPointerException.
	 */
	public static String toString(EarthPointExt point) {
		return point.toString();
	}

	/**
	 * Marks points that passed through toBaidu09, because their accuracy is 9999 or more.
	 */
	public final boolean isBaidu09() {
		if (isInvalid()) {
			return false;
		} else {
			return accuracy >= 9999;
		}
	}

	/**
	 * 有效且未经百度转换的点。
	 */
	public final boolean isWgs84() {
		return !isInvalid() && !isBaidu09();
	}

	@Override
	public final boolean isInvalid() {
		// Zero or negative accuracy counts as invalid whatever the coordinates, so INVALID_POINT
		// (accuracy 0) is invalid.
		if(accuracy<=0){
			return true;
		}
		return super.isInvalid();
	}
}
