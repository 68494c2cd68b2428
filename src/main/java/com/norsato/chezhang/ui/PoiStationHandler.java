/*
 * Handles what 1 after a station search by writing the first station's name into the list's
 * loading placeholder. StationSearchRunnable sends the message only when stations has at least one
 * entry, so get(0) has an element.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

import com.norsato.chezhang.traffic.PortStation;
import com.norsato.ui.myview.sortlist.SortItem;
import com.norsato.ui.myview.sortlist.SortListAdapter;

import java.util.Iterator;

final class PoiStationHandler extends Handler {
	final PoiEditPageActivity activity;

	PoiStationHandler(PoiEditPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == 1) {
			PortStation s = (PortStation) activity.stations.get(0);

			Iterator iterator = activity.sortItems.iterator();

			// Replace the "loading nearby stations" placeholder with the nearest station
			while (iterator.hasNext()) {
				SortItem item = (SortItem) iterator.next();
				// Requires both the loading flag and the placeholder text, so other items are left
				// alone, and only the first match is changed.
				if ((item.isLoading()) && ("正在读取附近站点".equals(item.getName()))) {
					item.setLoading(false);
					item.setName(s.getName());

					// A new adapter is built and set, so the list redraws with the renamed item.
					activity.sortAdapter = new SortListAdapter(activity, activity.sortItems);

					activity.listView.setAdapter(activity.sortAdapter);
					break;
				}
			}
		}
	}
}
