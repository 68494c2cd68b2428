/*
 * Positive-button handler for a MessageDialog that starts the question-answer activity's
 * ConfirmTask with no arguments. Each click builds and executes a fresh task instance.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class QuestionAnswerAskConfirmListener implements MessageDialog.OnPositiveClickListener {
	final QuestionAnswerActivity activity;

	QuestionAnswerAskConfirmListener(QuestionAnswerActivity paramQuestionAnswerActivity) {
		this.activity = paramQuestionAnswerActivity;
	}

	public final void onPositiveClick(View paramView, MessageDialog paramMessageDialog) {
		activity.new ConfirmTask().execute(new Void[0]);
	}
}
