/*
 * Negative-button callback that cancels the MessageDialog given at construction and ignores the
 * dialog argument of the call.
 */
package com.norsato.ui.myview;

import android.view.View;

/**
 * 点击取消,本Dialog消失。
 */
final class DismissOnNegativeListener implements
		MessageDialog.OnNegativeClickListener {
	final MessageDialog dialog;

	DismissOnNegativeListener(MessageDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog dlg) {
		dialog.cancel();
	}
}
