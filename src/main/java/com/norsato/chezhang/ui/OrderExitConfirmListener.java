/*
 * Confirms leaving the order page when the positive button is clicked.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * on exiting order page
 */
final class OrderExitConfirmListener implements MessageDialog.OnPositiveClickListener {

	final OrderActivity activity;

	OrderExitConfirmListener(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog messagedialog) {
		// The flag is set before onBackPressed so that this back call already sees skipExitConfirm
		// as true.
		activity.skipExitConfirm = true;
		activity.onBackPressed();
	}
}
