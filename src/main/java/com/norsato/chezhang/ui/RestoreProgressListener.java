/*
 * Negative button that makes the order activity's pay buttons view visible; it does not dismiss or
 * remove the dialog.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class RestoreProgressListener implements MessageDialog.OnNegativeClickListener {
	final OrderActivity activity;

	RestoreProgressListener(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog d) {
		activity.payButtonsView.setVisibility(View.VISIBLE);
	}
}
