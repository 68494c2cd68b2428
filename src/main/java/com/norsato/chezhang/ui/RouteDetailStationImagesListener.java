/*
 * Click handler that opens StationImagesActivity for one station of the route detail activity.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.chezhang.traffic.StationInRoute;

final class RouteDetailStationImagesListener implements View.OnClickListener {
	final RouteDetailActivity activity;
	private final StationInRoute route;

	RouteDetailStationImagesListener(RouteDetailActivity paramRouteDetailActivity, StationInRoute paramStationInRoute) {
		this.activity = paramRouteDetailActivity;
		this.route = paramStationInRoute;
	}

	public final void onClick(View paramView) {
		Intent intent = new Intent(this.activity, StationImagesActivity.class);
		// touch and flush come before the id is read; the intent carries only the identity's id in
		// its "object" extra, not the station object.
		this.route.touch();
		this.route.flush();
		intent.putExtra("object", this.route.getIdentity().getId());
		this.activity.startActivity(intent);
	}
}
