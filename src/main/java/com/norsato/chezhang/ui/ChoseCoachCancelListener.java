/*
 * Negative button of a coach-choice dialog: runs clickChoseCoach on the last clicked view, then
 * dismisses the dialog and removes managed dialog 10.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class ChoseCoachCancelListener implements MessageDialog.OnNegativeClickListener {
	final OrderFillActivity activity;
	private final MessageDialog dialog;

	ChoseCoachCancelListener(OrderFillActivity activity, MessageDialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog d) {
		activity.clickChoseCoach(activity.lastClickedView);
		dialog.dismiss();
		// removeDialog drops the managed instance, so the next showDialog(10) builds a new one.
		activity.removeDialog(10);
	}
}
