/*
 * Fills the typed order list on the UI thread after OrderTypeLoader stores the orders. It is
 * skipped if the activity is finishing or destroyed.
 */
package com.norsato.chezhang.ui;

/**
 *  refresh list view data after loading finished
 */
final class OrderTypeListUpdater implements Runnable {

	final OrderTypeLoader loader;

	OrderTypeListUpdater(OrderTypeLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		if (!loader.activity.isFinishing() && !loader.activity.isDestroyed()) {
			// An empty or null list leaves the tip shown with a no-orders message instead of
			// filling the adapter.
			if (loader.activity.orders != null && loader.activity.orders.size() > 0) {
				loader.activity.hideView(loader.activity.tipView);
				loader.activity.adapter.setData(loader.activity.orders);
			} else {
				loader.activity.tipView.setText("暂无订单数据");
			}
		}
	}
}
