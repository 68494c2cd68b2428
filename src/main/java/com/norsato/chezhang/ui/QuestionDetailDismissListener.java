/*
 * Click handler holding one Dialog; a click dismisses it, while the stored activity is not
 * involved in the click.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

final class QuestionDetailDismissListener implements View.OnClickListener {
	final QuestionDetailActivity activity;
	private final Dialog dialog;

	QuestionDetailDismissListener(QuestionDetailActivity paramQuestionDetailActivity, Dialog paramDialog) {
		this.activity = paramQuestionDetailActivity;
		this.dialog = paramDialog;
	}

	public final void onClick(View paramView) {
		this.dialog.dismiss();
	}
}
