/*
 * Opens the online refund screen in easy mode for the loaded order's unite id, passing the
 * activity's refund info, then closes the dialog and removes managed dialog 1.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

final class OnlineRefundEasyListener implements View.OnClickListener {
	final OrderActivity activity;
	private final Dialog dialog;

	OnlineRefundEasyListener(OrderActivity activity, Dialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onClick(View view) {
		final Intent intent = new Intent(activity, OrderOnlineRefundActivity.class);
		// order and its unite must be non-null here, or the click throws before the dialog closes.
		intent.putExtra("unite_id", this.activity.order.getUnite().getId());
		intent.putExtra("object", this.activity.refundInfo);
		intent.putExtra("isEasy", true);
		// The refund screen's result returns to onActivityResult with request code 2.
		this.activity.startActivityForResult(intent, 2);
		dialog.dismiss();
		this.activity.removeDialog(1);
	}
}
