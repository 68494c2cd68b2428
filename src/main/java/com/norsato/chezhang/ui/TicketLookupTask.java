/*
 * Fetches the current user's current order and hands it, even if null, to a TicketDialogTask
 * posted on uiHandler; nothing is posted when uiHandler is null.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;

import com.norsato.chezhang.ticket.Order;

final class TicketLookupTask implements Runnable {
	final HelperActivity activity;
	private final Dialog dialog;

	TicketLookupTask(final HelperActivity activityIn, final Dialog dialogIn) {
		this.activity = activityIn;
		this.dialog = dialogIn;
	}

	@Override
	public void run() {
		Order order = activity.currentUser.getCurrentOrder();
		if (activity.uiHandler != null)
			activity.uiHandler.post(new TicketDialogTask(this, dialog, order));
	}
}
