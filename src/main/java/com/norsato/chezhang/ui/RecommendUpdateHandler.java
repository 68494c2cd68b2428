/*
 * Handler on the login activity that turns message 1 into an "update_recommend" broadcast. All
 * other message codes are ignored.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class RecommendUpdateHandler extends Handler {
	final LoginActivity activity;

	RecommendUpdateHandler(LoginActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (1 == msg.what) {
			activity.sendBroadcast(new Intent(
					"update_recommend"));
		}
	}
}
