/*
 * Positive-button handler that calls the question detail activity's share method, ignoring both
 * the clicked view and the dialog it receives.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class QuestionDetailShareListener implements MessageDialog.OnPositiveClickListener {
	final QuestionDetailActivity activity;

	QuestionDetailShareListener(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	public final void onPositiveClick(View view, MessageDialog paramMessageDialog) {
		activity.share();
	}
}
