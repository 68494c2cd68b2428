/*
 * Calls refreshOrder on the order activity each time it runs.
 */
package com.norsato.chezhang.ui;

final class RefreshOrderRunnable implements Runnable {
	final OrderActivity activity;

	RefreshOrderRunnable(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.refreshOrder();
	}
}
