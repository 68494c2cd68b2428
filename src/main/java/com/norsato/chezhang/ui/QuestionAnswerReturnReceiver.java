/*
 * Calls gotoView on any broadcast, and if a share is in progress with a share receiver set,
 * unregisters that receiver and clears sharing.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class QuestionAnswerReturnReceiver extends BroadcastReceiver {
	final QuestionAnswerActivity activity;

	QuestionAnswerReturnReceiver(QuestionAnswerActivity paramQuestionAnswerActivity) {
		this.activity = paramQuestionAnswerActivity;
	}

	public final void onReceive(Context arg1, Intent arg2) {
		activity.gotoView();
		if ((activity.sharing) && (activity.shareReceiver != null)) {
			activity.unregisterReceiver(activity.shareReceiver);
			// Clearing sharing keeps a later broadcast from unregistering the same receiver a
			// second time.
			activity.sharing = false;
		}
	}
}
