/*
 * Negative button of the online refund screen's dialog 1: it dismisses the dialog captured at
 * construction and removes managed dialog 1, so a later showDialog(1) rebuilds it.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class OnlineRefundCancelListener implements MessageDialog.OnNegativeClickListener {
	final OrderOnlineRefundActivity activity;
	private final MessageDialog dialog;

	OnlineRefundCancelListener(OrderOnlineRefundActivity activity, MessageDialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog d) {
		dialog.dismiss();
		activity.removeDialog(1);
	}
}
