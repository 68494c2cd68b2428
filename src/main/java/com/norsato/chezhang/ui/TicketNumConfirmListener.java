/*
 * Confirm on the ticket-count dialog dismisses the dialog first and then calls the activity's
 * clickFillPasseger, so the passenger and count step starts with the dialog already gone.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.ConfirmDialog;

/**
 * 返程张数已改为与去程相同，用户要修改：打开取票人和张数填写页
 */
final class TicketNumConfirmListener implements ConfirmDialog.ConfirmListener {
	final OrderFillNewActivity activity;
	final ConfirmDialog dialog;

	TicketNumConfirmListener(OrderFillNewActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onConfirm() {
		dialog.dismiss();
		activity.clickFillPasseger();
	}
}
