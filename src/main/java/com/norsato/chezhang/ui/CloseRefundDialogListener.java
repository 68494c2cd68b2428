/*
 * On cancel it dismisses the dialog, then drops managed dialog 1 from the activity, so the next
 * showDialog(1) builds it again from new content.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.ConfirmDialog;

/**
 * 退票手续费已更新，用户"返回"：关闭对话框，不退票；对话框下次按新内容重建
 */
final class CloseRefundDialogListener implements ConfirmDialog.CancelListener {
	final OrderOnlineRefundActivity activity;
	final ConfirmDialog dialog;

	CloseRefundDialogListener(OrderOnlineRefundActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onCancel() {
		dialog.dismiss();
		activity.removeDialog(1);
	}
}
