/*
 * On any broadcast, refreshes recommendations. Offline it loads the local copy, and online it
 * calls startOperation(4).
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RecommendRefreshReceiver extends BroadcastReceiver {
	final JoinXianquanActivity activity;

	RecommendRefreshReceiver(JoinXianquanActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		if (activity.hasNoNet()) {
			activity.getLocalRecommend();
		} else {
			activity.startOperation(4);
		}
	}
}
