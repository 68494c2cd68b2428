/*
 * Click handler tied at construction to one Dialog; a click on whatever view it is attached to
 * dismisses that dialog and nothing else.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

final class AskQuestionDismissListener implements View.OnClickListener {
	final AskQuestionActivity activity;
	private final Dialog dialog;

	AskQuestionDismissListener(AskQuestionActivity paramAskQuestionActivity, Dialog paramDialog) {
		this.activity = paramAskQuestionActivity;
		this.dialog = paramDialog;
	}

	public final void onClick(View paramView) {
		this.dialog.dismiss();
	}
}
