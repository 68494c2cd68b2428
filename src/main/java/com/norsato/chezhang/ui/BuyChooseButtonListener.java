/*
 * Click handler tied to one Trip from a route list row; a click hands that trip to buyChoose on
 * the adapter's owning activity.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.chezhang.traffic.Trip;

final class BuyChooseButtonListener implements View.OnClickListener {

	BuyChooseButtonListener(RouteResultActivity.RouteListAdapter adapter, Trip ticket) {
		this.adapter = adapter;
		this.ticket = ticket;
	}
	
	private final RouteResultActivity.RouteListAdapter adapter;
	
	private final Trip ticket;
	
	@Override
	public final void onClick(View v) {
		adapter.activity.buyChoose(ticket);
	}
}
