/*
 * Starts the first load of the valid orders.
 */
package com.norsato.chezhang.ui;

/**
 * starts loading the valid orders
 */
final class OrderInitRunnable implements Runnable {

	final MyOrderActivity activity;

	OrderInitRunnable(MyOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Shows the valid-tab tip while nothing has been loaded yet, then requests valid orders
		// with processOrder(true).
		if (activity.validOrders == null) {
			activity.showView(activity.validTipView);
		}
		activity.processOrder(true);
	}
}
