/*
 * Click handler holding the list adapter and one Trip; on click it forwards that trip to goDetail
 * on the adapter's owning activity.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.chezhang.traffic.Trip;

final class DetailClickListener implements View.OnClickListener {

	DetailClickListener(RouteResultActivity.RouteListAdapter adapter, Trip ticket) {
		this.adapter = adapter;
		this.ticket = ticket;
	}
	
	private final RouteResultActivity.RouteListAdapter adapter;
	
	private final Trip ticket;
	
	@Override
	public final void onClick(View v) {
		adapter.activity.goDetail(ticket);
	}
}
