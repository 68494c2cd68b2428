/*
 * Click handler that opens BusImagesActivity for one vehicle belonging to the bus adapter's
 * activity.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.chezhang.traffic.CommunityVehicle;

final class RouteDetailBusImagesListener implements View.OnClickListener {
	final RouteDetailActivity.BusAdapter owner;
	private final CommunityVehicle vehicle;

	RouteDetailBusImagesListener(RouteDetailActivity.BusAdapter owner, CommunityVehicle vehicle) {
		this.owner = owner;
		this.vehicle = vehicle;
	}

	public final void onClick(View paramView) {
		Intent intent = new Intent(this.owner.activity, BusImagesActivity.class);
		// touch and flush run before the id is read; only the identity's id travels, in the
		// "object" extra, not the vehicle itself.
		this.vehicle.touch();
		this.vehicle.flush();
		intent.putExtra("object", this.vehicle.getIdentity().getId());
		this.owner.activity.startActivity(intent);
	}
}
