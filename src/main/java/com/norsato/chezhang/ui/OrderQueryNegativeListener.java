package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * runs the order query task when the negative button is clicked
 */
final class  OrderQueryNegativeListener implements MessageDialog.OnNegativeClickListener {

	final OrderActivity activity;

	OrderQueryNegativeListener(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog messagedialog) {
		// Does the same as OrderQueryRetryListener, so the negative button also runs the order
		// query again.
		activity.new OrderQueryTask().execute(new String[0]);
	}
}
