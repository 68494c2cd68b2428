/*
 * Click handler that starts a new LoadTask with the flag false, unless the activity's allLoaded is
 * already true, in which case the click is ignored.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class QuestionAnswerClickListener implements View.OnClickListener {
	final QuestionAnswerActivity activity;

	QuestionAnswerClickListener(QuestionAnswerActivity paramQuestionAnswerActivity) {
		this.activity = paramQuestionAnswerActivity;
	}

	public final void onClick(View view) {
		if (!activity.allLoaded) {
			activity.new LoadTask(activity, false).execute(new String[0]);
		}
	}
}
