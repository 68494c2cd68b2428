/*
 * Positive button on the refund cause screen that starts a new SubmitRefundTask on each tap and
 * leaves the dialog as it is.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class RefundConfirmListener implements MessageDialog.OnPositiveClickListener {
	final OrderRefundCauseActivity activity;

	RefundConfirmListener(OrderRefundCauseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View v, MessageDialog d) {
		activity.new SubmitRefundTask().execute();
	}
}
