/*
 * Click handler built around one Dialog; every click on the view it is attached to dismisses that
 * dialog and does nothing more.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

final class QuestionDetailCancelListener implements View.OnClickListener {
	final QuestionDetailActivity activity;
	private final Dialog dialog;

	QuestionDetailCancelListener(QuestionDetailActivity paramQuestionDetailActivity, Dialog paramDialog) {
		this.activity = paramQuestionDetailActivity;
		this.dialog = paramDialog;
	}

	public final void onClick(View paramView) {
		dialog.dismiss();
	}
}
