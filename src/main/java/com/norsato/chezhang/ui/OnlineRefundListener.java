package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

/**
 * Works like OnlineRefundEasyListener but sends isEasy as false: it opens the online refund screen
 * for the order's unite id with the refund info.
 */
final class OnlineRefundListener implements View.OnClickListener {
	final OrderActivity activity;
	private final Dialog dialog;

	OnlineRefundListener(OrderActivity activity, Dialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onClick(View view) {
		final Intent intent = new Intent(activity, OrderOnlineRefundActivity.class);
		intent.putExtra("isEasy", false);
		intent.putExtra("unite_id", activity.order.getUnite().getId());
		intent.putExtra("object", activity.refundInfo);
		// The activity is started before the dialog is dismissed and removed; its result returns
		// with request code 2.
		this.activity.startActivityForResult(intent, 2);
		dialog.dismiss();
		activity.removeDialog(1);
	}
}
