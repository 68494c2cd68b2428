/*
 * Negative button on the refund cause screen: it closes the dialog captured at construction and
 * removes managed dialog 1, so the next showDialog(1) creates a new one.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class RefundCauseCancelListener implements MessageDialog.OnNegativeClickListener {
	final OrderRefundCauseActivity activity;
	private final MessageDialog dialog;

	RefundCauseCancelListener(OrderRefundCauseActivity activity, MessageDialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onNegativeClick(View v, MessageDialog d) {
		dialog.dismiss();
		activity.removeDialog(1);
	}
}
