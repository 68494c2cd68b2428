/*
 * Runs on the UI thread after OrderLoader stores a list. It fills the valid-order tab when isAll
 * is true and the invalid-order tab otherwise.
 */
package com.norsato.chezhang.ui;

/**
 * refresh list view data runnable
 */
final class OrderListUpdater implements Runnable {

	final OrderLoader loader;
	private final boolean isAll;

	OrderListUpdater(OrderLoader loader1, boolean flag) {
		loader = loader1;
		isAll = flag;
	}

	@Override
	public final void run() {
		// Does nothing once the activity is finishing or destroyed.
		if (!loader.activity.isFinishing() && !loader.activity.isDestroyed()) {
			if (isAll) {
				// A non-empty list hides the tip and goes to the adapter. A null or empty list
				// keeps the tip visible and sets a no-orders message.
				if (loader.activity.validOrders != null && loader.activity.validOrders.size() > 0) {
					loader.activity.hideView(loader.activity.validTipView);
					loader.activity.validAdapter.setData(loader.activity.validOrders);
				} else {
					loader.activity.validTipView.setText("暂无订单数据");
				}
			} else if (loader.activity.invalidOrders != null && loader.activity.invalidOrders.size() > 0) {
				loader.activity.hideView(loader.activity.invalidTipView);
				loader.activity.invalidAdapter.setData(loader.activity.invalidOrders);
			} else {
				loader.activity.invalidTipView.setText("暂无订单数据~");
			}
		}
	}
}
