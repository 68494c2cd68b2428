/*
 * Searches stations for the keyword given at construction and stores the list on the activity.
 * When the list has at least one entry, it sends what 1 to the activity's handler.
 */
package com.norsato.chezhang.ui;

import android.os.Message;

final class StationSearchRunnable implements Runnable {
	final PoiEditPageActivity activity;
	private final String query;

	StationSearchRunnable(PoiEditPageActivity activity, String keyword) {
		this.activity = activity;
		this.query = keyword;
	}

	@Override
	public final void run() {
		// Replaced even when the search gives null or an empty list.
		this.activity.stations = this.activity.stationService
				.searchStations(this.query);

		// A null or empty result sends nothing, so the placeholder item stays as it is.
		if ((this.activity.stations != null) && (this.activity.stations.size() > 0)) {
			Message msg = this.activity.handler.obtainMessage();
			msg.what = 1;
			this.activity.handler.sendMessage(msg);
		}
	}
}
