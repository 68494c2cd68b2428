/*
 * Fetches hot keywords from the route service when the network is up. It sends them to the
 * activity's handler as code 1, the code HotXianquanHandler renders; without a network nothing is
 * sent.
 */
package com.norsato.chezhang.ui;

import android.os.Message;

import java.util.List;

final class SearchHotRunnable implements Runnable {

	SearchHotRunnable(SearchXianquanActivity activity) {
		this.activity = activity;
	}
	
	private final SearchXianquanActivity activity;
	
	@Override
	public final void run() {
		if (activity.hasNoNet()) {
			return;
		}
		@SuppressWarnings("rawtypes")
		List data = activity.routeService.getHotKeywords();
		Message msg = activity.handler.obtainMessage(1, data);
		activity.handler.sendMessage(msg);
	}

}
