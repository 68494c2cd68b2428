/*
 * Confirm on the changed-schedule dialog only dismisses it. The order form stays open with the
 * updated coach, and none of the activity's fields are read or changed.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.ConfirmDialog;

/**
 * 班次时间或票价已更新，用户"确定选择"：沿用更新后的班次，只关闭对话框
 */
final class PriceChangeConfirmListener implements ConfirmDialog.ConfirmListener {
	final OrderFillNewActivity activity;
	final ConfirmDialog dialog;

	PriceChangeConfirmListener(OrderFillNewActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onConfirm() {
		dialog.dismiss();
	}
}
