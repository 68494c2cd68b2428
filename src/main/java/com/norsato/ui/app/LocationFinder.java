/*
 * Adds alias listener interfaces plus setListener and start, which forward to setLoactionListener
 * and find, so behaviour is exactly that of FindLocation.
 */
package com.norsato.ui.app;

import android.app.Activity;

/**
 * FindLocation under the names some screens use.
 */
public class LocationFinder extends FindLocation {

	public static interface Listener extends FindLocation.LocationListener {
	}

	public static interface LocationFinderListener extends FindLocation.LocationListener {
	}

	public LocationFinder(Activity host) {
		super(host);
	}

	public void setListener(FindLocation.LocationListener listener) {
		setLoactionListener(listener);
	}

	public void start() {
		find();
	}
}
