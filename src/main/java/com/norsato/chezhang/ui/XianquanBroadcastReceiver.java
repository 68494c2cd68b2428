/*
 * Receiver for the join activity. A true "updatelocad" extra reloads local data and the message
 * count; anything else, including a null intent, goes to processBroadcast.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class XianquanBroadcastReceiver extends BroadcastReceiver {
	final JoinXianquanActivity activity;

	XianquanBroadcastReceiver(JoinXianquanActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		if (intent != null
				&& intent.getBooleanExtra(
						"updatelocad", false)) {
			activity.loadLocalXianquan();
			activity.loadMsgNumer();
		} else {
			activity.processBroadcast();
		}
	}
}
