/*
 * Positive-button handler for a MessageDialog that executes a new ConfirmTask of the question
 * detail activity with no arguments, one fresh task per click.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class QuestionDetailConfirmListener implements MessageDialog.OnPositiveClickListener {
	final QuestionDetailActivity activity;

	QuestionDetailConfirmListener(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	public final void onPositiveClick(View view, MessageDialog paramMessageDialog) {
		activity.new ConfirmTask().execute(new Void[0]);
	}
}
