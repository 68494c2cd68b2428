/*
 * Dismisses dialog 1 of the change-coach screen when its negative button is pressed and does
 * nothing else.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class ChangeCoachNegativeListener implements MessageDialog.OnNegativeClickListener {
	final ChangeCoachActivity activity;

	ChangeCoachNegativeListener(ChangeCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onNegativeClick(View v, MessageDialog md) {
		activity.removeDialog(1);
	}
	
}
