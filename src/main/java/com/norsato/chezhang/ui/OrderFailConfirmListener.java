/*
 * Handles the confirm button of the order-failure dialog. It dismisses the dialog first, then
 * closes the order form when there is no failure info or the outbound leg failed, and otherwise
 * reopens the choice of return coach.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.ConfirmDialog;

/**
 * 下单失败，"请重新选择班次"：去程失败回到班次列表（关闭填单页），返程失败重新选返程
 */
final class OrderFailConfirmListener implements ConfirmDialog.ConfirmListener {
	final OrderFillNewActivity activity;
	final ConfirmDialog dialog;

	OrderFailConfirmListener(OrderFillNewActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onConfirm() {
		dialog.dismiss();
		if (activity.orderFailInfo == null || activity.orderFailInfo.goFlag) {
			activity.finish();
		} else {
			activity.choseBackCoach();
		}
	}
}
