/*
 * Broadcast receiver for the attention screen that either reloads local data or hands the
 * broadcast to the activity's general handling.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AttentionBroadcastReceiver extends BroadcastReceiver {
	final MyAttentionActivity activity;

	AttentionBroadcastReceiver(
			MyAttentionActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		// A null intent, or an "updatelocad" extra that is missing or false, falls through to
		// processBroadcast.
		if (intent != null
				&& intent.getBooleanExtra(
						"updatelocad", false)) {
			activity.loadLocalXianquan();
		} else {
			activity.processBroadcast();
		}
	}
}
