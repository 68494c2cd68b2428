/*
 * Opens the first password-reset screen from the login activity, then dismisses the dialog the
 * listener was created with.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

final class ResetPasswordClickListener implements
		View.OnClickListener {
	final LoginActivity activity;
	private final Dialog dialog;

	ResetPasswordClickListener(
			LoginActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		activity.startActivity(new Intent(
				activity, ResetPassOneActivity.class));
		dialog.dismiss();
	}
}
