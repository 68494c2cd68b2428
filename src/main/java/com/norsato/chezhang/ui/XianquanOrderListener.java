/*
 * Handles a positive button by opening the order record screen with the activity's tempString as
 * the route extra.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 跳转到订单记录
 */
final class XianquanOrderListener implements MessageDialog.OnPositiveClickListener {

	final XianquanActivity activity;

	XianquanOrderListener(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog dialog) {
		final Intent orderIntent = new Intent(activity, RecordOrderActivity.class);
		// tempString has to hold the route value already when the dialog is confirmed.
		orderIntent.putExtra("route", activity.tempString);
		activity.startActivity(orderIntent);
	}

}
