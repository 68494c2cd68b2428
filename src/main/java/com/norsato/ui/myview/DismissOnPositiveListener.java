/*
 * Positive-button callback that cancels the MessageDialog it was built with, not the dialog passed
 * in.
 */
package com.norsato.ui.myview;

import android.view.View;

/**
 * 点击确定,关闭Dialog.
 */
final class DismissOnPositiveListener implements
		MessageDialog.OnPositiveClickListener {
	final MessageDialog dialog;

	DismissOnPositiveListener(MessageDialog v) {
		this.dialog = v;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog mv) {
		dialog.cancel();
	}
}
