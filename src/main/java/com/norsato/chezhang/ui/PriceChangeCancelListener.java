/*
 * Handles the cancel button of the changed-schedule dialog. It dismisses the dialog, then uses the
 * activity's priceChangeInfo to decide between closing the order form and reopening the choice of
 * return coach.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.ConfirmDialog;

/**
 * 班次时间或票价已更新，用户"取消"：重新选班次。去程变了回到班次列表（关闭填单页），
 * 只有返程变了则重新选返程。
 */
final class PriceChangeCancelListener implements ConfirmDialog.CancelListener {
	final OrderFillNewActivity activity;
	final ConfirmDialog dialog;

	PriceChangeCancelListener(OrderFillNewActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onCancel() {
		dialog.dismiss();
		OrderFillNewActivity.PriceChangeInfo info = activity.priceChangeInfo;
		// A null info, or either flag set, closes the order form. For example, timeChanged false
		// with priceChanged true still finishes. The return-coach choice is reached only when both
		// flags are false.
		if (info == null || info.timeChanged || info.priceChanged) {
			activity.finish();
		} else {
			activity.choseBackCoach();
		}
	}
}
