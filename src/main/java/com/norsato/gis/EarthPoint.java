/*
 * Represents an immutable longitude/latitude pair and converts it to and from the "lon,lat" text
 * form. The range-checking factories map anything outside ±180 longitude or ±90 latitude to the
 * shared invalid point, which callers detect with isInvalid(); the public constructor skips that
 * check. equals and hashCode work on the exact coordinate values, so points can be used as hash
 * keys.
 */
package com.norsato.gis;

import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * 经纬度坐标点（lon,lat）。
 */
public class EarthPoint implements Serializable {

	/**
	 * Keeps up to six decimals and drops trailing zeros. For example, 113.3 prints as "113.3" and
	 * 113.12345678 prints as "113.123457".
	 */
	protected static final DecimalFormat FORMATTER = new DecimalFormat(
			"0.######");

	/**
	 * The 255,255 pair lies outside both coordinate ranges, so isInvalid() is true for this point.
	 */
	public static final EarthPoint invalid = new EarthPoint(255, 255);

	public final double lon;

	public final double lat;

	public static EarthPoint valueOf(double lon, double lat) {
		// The bounds are inclusive: 180 and -90 pass, while 180.0001 returns invalid.
		if (lon > 180 || lon < -180 || lat > 90
				|| lat < -90) {
			return invalid;
		}
		return new EarthPoint(lon, lat);
	}

	/**
	 * Reads the server's "lon,lat" text. Empty text or fewer than two parts give invalid; a
	 * non-numeric part throws NumberFormatException.
	 */
	public static EarthPoint valueOf(String s) {
		if (Misc.isEmpty(s)) {
			return invalid;
		}
		// Parts after the second are ignored, so "113.3,23.1,25", the form EarthPointExt writes,
		// reads as 113.3,23.1.
		final String[] ss = s.split(",");
		if (ss.length < 2) {
			return invalid;
		}
		// Parsed values still go through the range check, so "200,10" gives invalid rather than a
		// point.
		return valueOf(Double.parseDouble(ss[0]), Double.parseDouble(ss[1]));
	}

	/**
	 * A null fix gives invalid. A non-null fix is not range-checked, unlike valueOf().
	 */
	public static EarthPoint fromLocation(final MyLocation loc) {
		if (loc != null) {
			return new EarthPoint(loc.lon, loc.lat);
		}
		return invalid;
	}

	/**
	 * No range check happens here; use valueOf to get the invalid substitution.
	 */
	public EarthPoint(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	@Override
	public String toString() {
		return formatPoint(this);
	}

	public static String formatPoint(EarthPoint point) {
		// DecimalFormat is not thread-safe and this instance is shared static, so every call locks
		// it.
		synchronized (FORMATTER) {
			// For example, lon 113.3 and lat 23.1 give "113.3,23.1", which valueOf(String) reads
			// back.
			return new StringBuilder(FORMATTER.format(point.lon))
					.append(',').append(FORMATTER.format(point.lat))
					.toString();
		}
	}

	/**
	 * Coordinates are compared as exact doubles, and instances of a subclass never equal a plain
	 * EarthPoint.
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
		EarthPoint other = (EarthPoint) obj;
		// Primitive comparison treats 0.0 and -0.0 as equal, and hashCode matches that.
		if (lat != other.lat) {
			return false;
		}
		if (lon != other.lon) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Adding 0.0 maps -0.0 to 0.0, which equals() treats as the same coordinate.
		long bits = Double.doubleToLongBits(lon + 0.0);
		int result = 31 + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(lat + 0.0);
		return 31 * result + (int) (bits ^ (bits >>> 32));
	}

	public boolean isInvalid() {
		// EarthPointExt overrides this to treat accuracy of 0 or less as invalid too.
		return lon > 180 || lon < -180 || lat > 90
				|| lat < -90;
	}
}
