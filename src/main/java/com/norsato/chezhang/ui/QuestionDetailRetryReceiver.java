/*
 * Resets the question detail activity's pageIndex to 1 on any broadcast and then starts a new
 * LoadTask, so the load runs with index 1.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class QuestionDetailRetryReceiver extends BroadcastReceiver {
	final QuestionDetailActivity activity;

	QuestionDetailRetryReceiver(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	public final void onReceive(Context arg1, Intent arg2) {
		activity.pageIndex = 1;
		activity.new LoadTask(activity).execute(new String[0]);
	}
}
