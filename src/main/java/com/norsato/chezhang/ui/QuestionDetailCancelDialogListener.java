/*
 * Negative-button handler that removes managed dialog 4 from the question detail activity, so a
 * later showDialog with that id creates the dialog again.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class QuestionDetailCancelDialogListener implements MessageDialog.OnNegativeClickListener {
	final QuestionDetailActivity activity;

	QuestionDetailCancelDialogListener(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	public final void onNegativeClick(View view, MessageDialog paramMessageDialog) {
		activity.removeDialog(4);
	}
}
