/*
 * On any broadcast, if sharing is set and a share receiver exists, unregisters that receiver and
 * clears sharing, so a repeated broadcast does not unregister it twice.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class QuestionDetailReturnReceiver extends BroadcastReceiver {
	final QuestionDetailActivity activity;

	QuestionDetailReturnReceiver(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	public final void onReceive(Context arg1, Intent arg2) {
		if ((activity.sharing) && (activity.shareReceiver != null)) {
			activity.unregisterReceiver(activity.shareReceiver);
			activity.sharing = false;
		}
	}
}
