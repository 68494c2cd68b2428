/*
 * Click listener that cancels the dialog it was built with, so that dialog's cancel listener runs
 * rather than a plain dismiss.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

final class DialogCancelClickListener implements View.OnClickListener {
	final MineActivity activity;
	private final Dialog dialog;

	DialogCancelClickListener(MineActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.cancel();
	}
}
