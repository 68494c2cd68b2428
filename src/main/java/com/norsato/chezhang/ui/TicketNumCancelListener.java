/*
 * Cancel on the ticket-count dialog only dismisses it. The return ticket count that was already
 * set to match the outbound count is left as it is.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.ConfirmDialog;

/**
 * 返程张数已改为与去程相同，用户不修改：保留该张数，只关闭对话框
 */
final class TicketNumCancelListener implements ConfirmDialog.CancelListener {
	final OrderFillNewActivity activity;
	final ConfirmDialog dialog;

	TicketNumCancelListener(OrderFillNewActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onCancel() {
		dialog.dismiss();
	}
}
