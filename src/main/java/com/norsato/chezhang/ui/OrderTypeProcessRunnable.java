package com.norsato.chezhang.ui;

/**
 * starts loading the orders of the activity's order type
 */
final class OrderTypeProcessRunnable implements Runnable {

	final MyOrderWithTypeActivity activity;

	OrderTypeProcessRunnable(MyOrderWithTypeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only delegates; the activity's processOrder does the loading.
		activity.processOrder();
	}

}
