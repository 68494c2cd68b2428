/*
 * Runs on the order view's thread with the dates fetched by UpdateOrderRunnable. It skips a
 * closing activity, and otherwise saves the dates and redraws the order bar.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.app.AppUtil;

final class OrderBarUpdateRunnable implements Runnable {
	final UpdateOrderRunnable task;
	private final int[] dates;

	OrderBarUpdateRunnable(UpdateOrderRunnable task, int[] dates) {
		this.task = task;
		this.dates = dates;
	}

	@Override
	public final void run() {
		if (task.activity
				.isFinishing()
				|| task.activity
						.isDestroyed()) {
			return;
		}
		AppUtil.saveOrderDates(
				task.activity.getApplicationContext(),
				dates);
		task.activity
				.upDateOderBar(dates);
	}
}
