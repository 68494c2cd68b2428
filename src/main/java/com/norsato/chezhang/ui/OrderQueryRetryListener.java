package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * runs the order query task when the positive button is clicked
 */
final class OrderQueryRetryListener implements MessageDialog.OnPositiveClickListener {

	final OrderActivity activity;

	OrderQueryRetryListener(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog messagedialog) {
		// The positive button runs the order query again with a new task instance.
		activity.new OrderQueryTask().execute(new String[0]);
	}
}
