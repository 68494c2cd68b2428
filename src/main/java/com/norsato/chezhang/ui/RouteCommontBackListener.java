/*
 * Negative-button handler that forwards to the activity's onBackPressed, so pressing that button
 * acts like the back key on the comment screen.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class RouteCommontBackListener implements MessageDialog.OnNegativeClickListener {
	final RouteCommontActivity activity;

	RouteCommontBackListener(RouteCommontActivity paramRouteCommontActivity) {
		this.activity = paramRouteCommontActivity;
	}

	public final void onNegativeClick(View view, MessageDialog paramMessageDialog) {
		this.activity.onBackPressed();
	}
}
