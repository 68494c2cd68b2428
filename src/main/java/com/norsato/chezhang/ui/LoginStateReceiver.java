/*
 * On any broadcast, if the user is logged in, it clears headerStale and rebuilds the mine page.
 * Broadcasts received while logged out are ignored.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LoginStateReceiver extends
		BroadcastReceiver {
	final MineActivity activity;

	LoginStateReceiver(MineActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		if (activity.hasLogin()) {
			activity.headerStale = false;
			activity.initPage();
		}
	}
}
