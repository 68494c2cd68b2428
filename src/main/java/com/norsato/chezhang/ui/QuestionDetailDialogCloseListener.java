/*
 * Click handler that closes the Dialog passed at construction; the click's own view argument plays
 * no part in what happens.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

final class QuestionDetailDialogCloseListener implements View.OnClickListener {
	final QuestionDetailActivity activity;
	private final Dialog dialog;

	QuestionDetailDialogCloseListener(QuestionDetailActivity paramQuestionDetailActivity, Dialog paramDialog) {
		this.activity = paramQuestionDetailActivity;
		this.dialog = paramDialog;
	}

	public final void onClick(View paramView) {
		this.dialog.dismiss();
	}
}
