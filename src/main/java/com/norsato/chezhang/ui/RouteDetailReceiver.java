/*
 * Reloads buses and then the station on any broadcast, skipping both once the activity is
 * finishing or destroyed so no loading starts for a closing screen.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RouteDetailReceiver extends BroadcastReceiver {
	final RouteDetailActivity activity;

	RouteDetailReceiver(RouteDetailActivity paramRouteDetailActivity) {
		this.activity = paramRouteDetailActivity;
	}

	public final void onReceive(Context arg1, Intent arg2) {
		if ((!this.activity.isFinishing()) && (!this.activity.isDestroyed())) {
			this.activity.loadBuses();
			this.activity.loadStation();
		}
	}
}
