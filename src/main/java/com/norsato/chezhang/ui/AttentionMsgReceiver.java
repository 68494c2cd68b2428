/*
 * Broadcast receiver that refreshes the attention activity's message count on every broadcast,
 * ignoring the intent's contents.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AttentionMsgReceiver extends BroadcastReceiver {
	final MyAttentionActivity activity;

	AttentionMsgReceiver(MyAttentionActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		activity.UpdateMsgNumer();
	}
}
