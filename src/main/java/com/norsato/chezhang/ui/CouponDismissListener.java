/*
 * Positive button for an order-fill dialog that only closes it: dismisses the dialog and removes
 * managed dialog 10.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class CouponDismissListener implements MessageDialog.OnPositiveClickListener {
	final OrderFillActivity activity;
	private final MessageDialog dialog;

	CouponDismissListener(OrderFillActivity activity, MessageDialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog d) {
		// Uses the dialog captured at construction, not the d argument.
		dialog.dismiss();
		activity.removeDialog(10);
	}
}
