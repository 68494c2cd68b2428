/*
 * Reloads the question-answer list on any broadcast, then unregisters the activity's
 * answerReceiver.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class QuestionAnswerRetryReceiver extends BroadcastReceiver {
	final QuestionAnswerActivity activity;

	QuestionAnswerRetryReceiver(QuestionAnswerActivity paramQuestionAnswerActivity) {
		this.activity = paramQuestionAnswerActivity;
	}

	public final void onReceive(Context arg1, Intent arg2) {
		// pageIndex is reset before the task is built so the load runs with index 1, not the page
		// reached by earlier loads.
		activity.pageIndex = 1;
		activity.new LoadTask(activity, false).execute(new String[0]);
		activity.unregisterReceiver(activity.answerReceiver);
	}
}
