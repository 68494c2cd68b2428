/*
 * Receiver that reloads the join activity's message count on every broadcast, whatever the intent
 * contains.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MsgNumberReceiver extends BroadcastReceiver {
	final JoinXianquanActivity activity;

	MsgNumberReceiver(JoinXianquanActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		activity.loadMsgNumer();
	}
}
