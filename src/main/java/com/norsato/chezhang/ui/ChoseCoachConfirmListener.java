/*
 * Positive button of the coach-choice dialog; it does the same as the negative one:
 * clickChoseCoach on the last clicked view, dismiss, then removeDialog(10).
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class ChoseCoachConfirmListener implements MessageDialog.OnPositiveClickListener {
	final OrderFillActivity activity;
	private final MessageDialog dialog;

	ChoseCoachConfirmListener(OrderFillActivity activity, MessageDialog d) {
		this.activity = activity;
		this.dialog = d;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog d) {
		// Runs before dismiss, so the dialog is still showing while clickChoseCoach works.
		this.activity.clickChoseCoach(activity.lastClickedView);
		dialog.dismiss();
		this.activity.removeDialog(10);
	}
}
