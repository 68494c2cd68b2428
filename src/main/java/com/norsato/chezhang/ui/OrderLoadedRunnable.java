/*
 * Applies a loaded order on the UI thread: it stores the order on the activity, then either shows
 * a failure message for null or flushes the order, refreshes the page and queues the callback.
 */
package com.norsato.chezhang.ui;

import com.norsato.chezhang.ticket.Order;

final class OrderLoadedRunnable implements Runnable {
	final LoadOrderRunnable task;
	private final Order order;
	private final Runnable callback;

	OrderLoadedRunnable(LoadOrderRunnable task, Order order, Runnable callback) {
		this.task = task;
		this.order = order;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// Stored even when null, so a failed load replaces any order loaded before.
		this.task.activity.order = this.order;

		if (this.task.activity.order == null) {
			this.task.activity.showmsg("加载订单信息失败！");
		} else {
			Order.flushOrder(this.task.activity.order);
			this.task.activity.updatePage();
			// Posted rather than called, so the callback runs on a later turn of the UI queue,
			// after updatePage returns.
			if (this.callback != null)
				this.task.activity.headerTitle.post(callback);
		}
	}
}
