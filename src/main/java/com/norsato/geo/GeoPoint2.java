package com.norsato.geo;

import com.norsato.location.LocationFix;

import java.io.Serializable;
import java.text.DecimalFormat;

public class GeoPoint2 implements Serializable {

	protected static final DecimalFormat FORMATTER = new DecimalFormat(
			"0.######");

	/**
	 * The 255,255 pair lies outside both coordinate ranges, so isInvalid() is true for this point.
	 */
	public static final GeoPoint2 INVALID = new GeoPoint2(255, 255);

	public final double longitude;

	public final double latitude;

	public static GeoPoint2 create(double longitude, double latitude) {
		if (longitude > 180 || longitude < -180 || latitude > 90
				|| latitude < -90) {
			return INVALID;
		}
		return new GeoPoint2(longitude, latitude);
	}

	/**
	 * A null fix gives INVALID. A non-null fix is not range-checked, unlike create().
	 */
	public static GeoPoint2 fromLocationFix(final LocationFix loc) {
		if (loc != null) {
			return new GeoPoint2(loc.longitude, loc.latitude);
		}
		return INVALID;
	}

	public GeoPoint2(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	public String toString() {
		return formatPoint(this);
	}

	public static String formatPoint(GeoPoint2 point) {
		// DecimalFormat is not thread-safe and this instance is shared static, so every call locks
		// it.
		synchronized (FORMATTER) {
			return new StringBuilder(FORMATTER.format(point.longitude))
					.append(',').append(FORMATTER.format(point.latitude))
					.toString();
		}
	}

	/**
	 * Coordinates are compared as exact doubles, and instances of a subclass never equal a plain
	 * GeoPoint2.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GeoPoint2 other = (GeoPoint2) obj;
		if (latitude != other.latitude) {
			return false;
		}
		if (longitude != other.longitude) {
			return false;
		}
		return true;
	}

	public boolean isInvalid() {
		return longitude > 180 || longitude < -180 || latitude > 90
				|| latitude < -90;
	}
}
