/*
 * Handles the negative button of the departure reminder dialog: it cancels the reminder, removes
 * it, then closes the reminder screen.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 启程提醒取消点击监听器
 */
final class AwokeCancelListener implements MessageDialog.OnNegativeClickListener {

	final AwokeActivity activity;

	AwokeCancelListener(AwokeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog dialog) {
		activity.cancelAwoke();
		activity.removeAwoke();
		activity.finish();
	}

}
