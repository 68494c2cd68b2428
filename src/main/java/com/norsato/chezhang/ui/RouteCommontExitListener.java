/*
 * Positive-button handler that calls onBackPressed, dismisses the dialog stored at construction,
 * and then removes managed dialog 2 so a later showDialog rebuilds it.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class RouteCommontExitListener implements MessageDialog.OnPositiveClickListener {
	final RouteCommontActivity activity;
	private final MessageDialog dialog;

	RouteCommontExitListener(RouteCommontActivity paramRouteCommontActivity, MessageDialog paramMessageDialog) {
		this.activity = paramRouteCommontActivity;
		this.dialog = paramMessageDialog;
	}

	/**
	 * The dialog passed in is not used; the stored one is dismissed instead.
	 */
	public final void onPositiveClick(View view, MessageDialog paramMessageDialog) {
		this.activity.onBackPressed();
		this.dialog.dismiss();
		this.activity.removeDialog(2);
	}
}
