/*
 * On any broadcast, runs processValidOrder on the mine activity only while a user is logged in.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ValidOrderReceiver extends
		BroadcastReceiver {
	final MineActivity activity;

	ValidOrderReceiver(MineActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		if (activity.hasLogin()) {
			activity.processValidOrder();
		}
	}
}
