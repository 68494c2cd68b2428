/*
 * Shows managed dialog 2 only when the loaded order is checked and in STATUS_COMPLETING; otherwise
 * it does nothing.
 */
package com.norsato.chezhang.ui;

import com.norsato.chezhang.ticket.Order;

final class ShowPayDialogRunnable implements Runnable {
	final OrderActivity activity;

	ShowPayDialogRunnable(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.order.isChecked() && this.activity.order.matchesState(Order.STATUS_COMPLETING))
			this.activity.showDialog(2);
	}
}
