/*
 * Gets the order for the activity's orderId from the ticket service, or from the local cache when
 * there is no network. It then posts the result and the callback to the header title view, so
 * OrderLoadedRunnable applies them on the UI thread.
 */
package com.norsato.chezhang.ui;

import com.norsato.chezhang.ticket.Order;
import com.norsato.tern.ChatSession;

final class LoadOrderRunnable implements Runnable {
	final OrderActivity activity;
	private final Runnable callback;

	LoadOrderRunnable(OrderActivity activity, Runnable r) {
		this.activity = activity;
		this.callback = r;
	}

	@Override
	public final void run() {
		final Order order;
		if (!this.activity.hasNoNet()) {
			// May give null; OrderLoadedRunnable turns null into a failure message.
			order = activity.ticketService.fetchOrder(activity.orderId);
		} else {
			// Offline: read the cached order
			order = (Order) this.activity.serviceLocator.getDataSource(Order.class)
					.find(ChatSession.makeId(this.activity.orderId, Order.class));
		}

		// If headerTitle is null, the loaded order is dropped and the callback never runs.
		if (activity.headerTitle != null)
			activity.headerTitle.post(new OrderLoadedRunnable(this, order, callback));
	}
}
