/*
 * Positive-button handler that clears the order activity's initialized flag, dismisses the dialog
 * given at construction and removes managed dialog 6.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * closes the given dialog and removes dialog 6
 */
final class OrderCancelDialogListener implements MessageDialog.OnPositiveClickListener {

	final OrderActivity activity;
	/**
	 * This dialog, passed to the constructor, is the one dismissed; the dialog argument of
	 * onPositiveClick is ignored.
	 */
	private final MessageDialog dialog;

	OrderCancelDialogListener(OrderActivity activity1, MessageDialog messagedialog) {
		activity = activity1;
		dialog = messagedialog;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog messagedialog) {
		activity.initialized = false;
		dialog.dismiss();
		activity.removeDialog(6);
	}
}
