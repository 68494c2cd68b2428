/*
 * Negative-button handler that removes managed dialog 4 from the question-answer activity and then
 * calls gotoView. Removing the dialog means the next showDialog for that id builds it again.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class QuestionAnswerCancelListener implements MessageDialog.OnNegativeClickListener {
	final QuestionAnswerActivity activity;

	QuestionAnswerCancelListener(QuestionAnswerActivity paramQuestionAnswerActivity) {
		this.activity = paramQuestionAnswerActivity;
	}

	public final void onNegativeClick(View paramView, MessageDialog paramMessageDialog) {
		activity.removeDialog(4);
		activity.gotoView();
	}
}
