/*
 * Handles the negative button of the awoke screen's dialog by cancelling the awoke through the
 * activity and then closing that activity.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class AwokeNegativeListener implements MessageDialog.OnNegativeClickListener {
	final AwokeActivity activity;

	AwokeNegativeListener(AwokeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onNegativeClick(View v, MessageDialog md) {
		activity.cancelAwoke();
		activity.finish();
	}
	
}
