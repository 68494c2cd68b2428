/*
 * Per-row click handler bound to one Trip; a click opens that trip's details through goDetail on
 * the adapter's activity.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.chezhang.traffic.Trip;

final class DetailButtonListener implements View.OnClickListener {

	DetailButtonListener(RouteResultActivity.RouteListAdapter adapter, Trip ticket) {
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
