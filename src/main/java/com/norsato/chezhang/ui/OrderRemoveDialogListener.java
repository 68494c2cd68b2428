/*
 * Positive-button handler that only removes managed dialog 4 from the order activity and changes
 * no other state.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * removes dialog 4 when the positive button is clicked
 */
final class OrderRemoveDialogListener implements MessageDialog.OnPositiveClickListener {

	final OrderActivity activity;

	OrderRemoveDialogListener(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog messagedialog) {
		activity.removeDialog(4);
	}
}
