/*
 * Receives the load-finished signal sent by the welcome loader and opens the next screen. That is
 * the introduction screen when firststart is unset or true, and the main screen otherwise. It then
 * closes the welcome screen.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * 加载Handler
 */
final class WelcomeHandler extends Handler {

	final WelcomeActivity activity;

	WelcomeHandler(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg != null) {
			if (1 == msg.arg1) {
				//载入完毕
				final boolean fs = activity.preferences.getBoolean("firststart", true);
				final Intent intent = new Intent(activity, fs
						? IntroduceActivity.class : MainActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		}

	}

}
