/*
 * On confirm it drops managed dialog 1, then starts a new SubmitRefundTask, an inner task of the
 * activity, to submit the refund.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.ConfirmDialog;

/**
 * 退票手续费已更新，用户"继续退票"：按新手续费提交退票申请
 */
final class ContinueRefundListener implements ConfirmDialog.ConfirmListener {
	final OrderOnlineRefundActivity activity;

	ContinueRefundListener(OrderOnlineRefundActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.removeDialog(1);
		activity.new SubmitRefundTask(activity).execute();
	}
}
