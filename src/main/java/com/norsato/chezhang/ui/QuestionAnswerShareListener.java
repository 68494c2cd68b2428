/*
 * Positive-button handler for a MessageDialog that calls the question-answer activity's share
 * method; the view and dialog arguments are not used.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class QuestionAnswerShareListener implements MessageDialog.OnPositiveClickListener {
	final QuestionAnswerActivity activity;

	QuestionAnswerShareListener(QuestionAnswerActivity paramQuestionAnswerActivity) {
		this.activity = paramQuestionAnswerActivity;
	}

	public final void onPositiveClick(View paramView, MessageDialog paramMessageDialog) {
		activity.share();
	}
}
