/*
 * Positive-button handler for a MessageDialog on RouteResultActivity. It opens RecordOrderActivity
 * with the selected route's subject as the "route" extra.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class OrderRecordClickListener implements MessageDialog.OnPositiveClickListener {

	OrderRecordClickListener(RouteResultActivity activity) {
		this.activity = activity;
	}
	
	final RouteResultActivity activity;

	@Override
	public final void onPositiveClick(View v, MessageDialog dialog) {
		Intent intent = new Intent(activity,
				RecordOrderActivity.class);
		// selectedRoute is read at click time, so it reflects whatever route is selected when the
		// button is pressed.
		intent.putExtra("route", activity.selectedRoute.getSubject());
		activity.startActivity(intent);
	}
}
