/*
 * Positive button on the online refund screen that starts a new OnlineRefundTask; it does not
 * dismiss or remove the dialog.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class OnlineRefundConfirmListener implements MessageDialog.OnPositiveClickListener {
	final OrderOnlineRefundActivity activity;

	OnlineRefundConfirmListener(OrderOnlineRefundActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog d) {
		// Each tap creates and executes another task instance.
		this.activity.new OnlineRefundTask(this.activity).execute();
	}
}
