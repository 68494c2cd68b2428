/*
 * Opens OrderSelfRefundActivity with the refund text from the loaded refund info, then dismisses
 * the dialog and removes managed dialog 1.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

final class SelfRefundClickListener implements View.OnClickListener {
	final OrderActivity activity;
	private final Dialog dialog;

	SelfRefundClickListener(OrderActivity activity, Dialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onClick(View view) {
		final Intent intent = new Intent(activity, OrderSelfRefundActivity.class);
		// refundInfo must be loaded; if it is null, this line throws before the dialog closes.
		intent.putExtra("refundtext", activity.refundInfo.getRefundText());
		activity.startActivity(intent);
		dialog.dismiss();
		activity.removeDialog(1);
	}
}
