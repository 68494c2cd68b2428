/*
 * Wraps one point, which counts as usable only when it is non-null and not marked invalid.
 */
package com.norsato.ui.app;

import com.norsato.gis.EarthPointExt;

/**
 * 当前位置
 */
public class LocationExt {

	public final EarthPointExt point;

	public LocationExt(EarthPointExt point) {
		this.point = point;
	}

	public boolean isValid() {
		return point != null && !point.isInvalid();
	}
}
