/*
 * Negative button of dialog 6 on the order screen: it starts a ReloadOrderTask, clears
 * initialized, then dismisses and removes the dialog.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class OrderPayCancelListener implements MessageDialog.OnNegativeClickListener {
	final OrderActivity activity;
	private final MessageDialog dialog;

	OrderPayCancelListener(OrderActivity activity, MessageDialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog d) {
		activity.new ReloadOrderTask().execute();
		activity.initialized = false;
		dialog.dismiss();
		activity.removeDialog(6);
	}
}
