/*
 * Positive-button callback that cancels the MessageDialog given at construction and ignores the
 * dialog passed to the call.
 */
package com.norsato.ui.myview;

import android.view.View;

/**
 * 点击确定,关闭Dialog.
 */
final class DismissOnConfirmListener implements
		MessageDialog.OnPositiveClickListener {
	final MessageDialog dialog;

	DismissOnConfirmListener(MessageDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog v) {
		this.dialog.cancel();
	}
}
