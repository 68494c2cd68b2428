/*
 * Main-thread handler for the helper screen. Message 1 pushes talkList into the chat adapter, and
 * nothing is done once the activity is finishing, destroyed or has no uiHandler.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

final class HelperMessageHandler extends Handler {
	final HelperActivity activity;

	HelperMessageHandler(final HelperActivity paramHelperActivity) {
		this.activity = paramHelperActivity;
	}

	@Override
	public void handleMessage(Message paramMessage) {
		if ((!this.activity.isFinishing()) && (!this.activity.isDestroyed()) && (this.activity.uiHandler != null)) {
			if (paramMessage == null)
				return;
			if (paramMessage.what == 1)
				this.activity.chatAdapter.setData(this.activity.talkList);
		}
	}
}
