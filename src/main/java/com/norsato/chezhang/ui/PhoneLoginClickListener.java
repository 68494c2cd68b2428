/*
 * Starts phone login on the login activity, then dismisses the dialog the listener was created
 * with.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

final class PhoneLoginClickListener implements
		View.OnClickListener {
	final LoginActivity activity;
	private final Dialog dialog;

	PhoneLoginClickListener(
			LoginActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		activity.loginByPhone();
		dialog.dismiss();
	}
}
