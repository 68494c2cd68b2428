package com.norsato.geo;

import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.CoordinateConverter;

/**
 * 带精度、速度与方位角的坐标点。
 *
 */
public final class AccuratePoint extends GeoPoint2 {

	/**
	 * 无效地点
	 */
	private static final AccuratePoint INVALID_POINT = new AccuratePoint(
			INVALID.longitude, INVALID.latitude, 0);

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

	private AccuratePoint(double longitude, double latitude, int accuracy) {
		this(longitude, latitude, accuracy, 0, 0);
	}

	private AccuratePoint(double longitude, double latitude, int accuracy,
			float speed, float bearing) {
		super(longitude, latitude);
		this.accuracy = accuracy;
		this.speed = speed;
		this.bearing = bearing;
	}

	/**
	 * 根据给定的经度与纬度来生成一个点。
	 */
	public static AccuratePoint create(double longitude, double latitude,
			int accuracy) {
		if (longitude > 180 || longitude < -180 || latitude > 90
				|| latitude < -90) {
			return INVALID_POINT;
		}
		return new AccuratePoint(longitude, latitude, accuracy);
	}

	/**
	 * 将点转换为百度坐标，并在精度上加9999作为转换标记
	 */
	public static AccuratePoint markConverted(AccuratePoint point) {
		if (point.isInvalid()) {
			return INVALID_POINT;
		}
		final GeoPoint2 converted = CoordinateConverter.toBaidu(point);
		final double longitude = converted.longitude;
		final double latitude = converted.latitude;
		int accuracy;
		if (point.accuracy < 9999) {
			accuracy = point.accuracy;
		} else {
			accuracy = 9999 - point.accuracy;
			if (accuracy <= 0) {
				accuracy = 1;
			}
		}
		accuracy += 9999;
		return new AccuratePoint(longitude, latitude, accuracy, point.speed,
				point.bearing);
	}

	/**
	 * Reads "lng,lat[,acc]". A missing accuracy defaults to 1, a fractional one is cut toward zero
	 * ("113.3,23.1,25.7" gives 25), and a non-numeric part throws NumberFormatException.
	 * Coordinates are not range-checked here.
	 */
	public static AccuratePoint parse(final String str) {
		if (StringUtil.isEmpty(str)) {
			return INVALID_POINT;
		}
		final String[] ss = str.split(String.valueOf(','));
		if (ss.length < 2) {
			return INVALID_POINT;
		}
		final double longitude = Double.parseDouble(ss[0]);
		final double latitude = Double.parseDouble(ss[1]);

		double accuracy = 1;
		if (ss.length > 2) {
			accuracy = Double.parseDouble(ss[2]);
		}
		return new AccuratePoint(longitude, latitude, (int) accuracy);
	}

	/**
	 * Writes the same "lng,lat,acc" layout that parse() reads.
	 */
	@Override
	public final String toString() {
		return new StringBuilder(super.toString()).append(',')
				.append(accuracy).toString();
	}

	/**
	 * Marks points that passed through markConverted, because their accuracy is 9999 or more.
	 */
	public final boolean isCoarse() {
		if (isInvalid()) {
			return false;
		} else {
			return accuracy >= 9999;
		}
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
