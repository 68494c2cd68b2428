/*
 * Confirms dialog 1 of the change-coach screen by starting a ChangeCoachTask and then removing the
 * dialog.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class ChangeCoachPositiveListener implements
		MessageDialog.OnPositiveClickListener {
	final ChangeCoachActivity activity;

	ChangeCoachPositiveListener(ChangeCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPositiveClick(View v, MessageDialog md) {
		// The task receives the activity's oldTickets and newCoaches as they stand at click time.
		activity.new ChangeCoachTask(activity.oldTickets, activity.newCoaches).execute();
		activity.removeDialog(1);
	}
	
}
