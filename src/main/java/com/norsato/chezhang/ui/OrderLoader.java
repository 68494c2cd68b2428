package com.norsato.chezhang.ui;

import java.util.Collections;
import java.util.List;

/**
 * load order data runnable
 */
final class OrderLoader implements Runnable {

	final MyOrderActivity activity;
	private final boolean isAll;

	OrderLoader(MyOrderActivity activity, boolean flag) {
		this.activity = activity;
		isAll = flag;
	}

	@Override
	public final void run() {
		List orders =  null;
		if(activity.hasLogin()){
			orders = activity.user.listOrders(isAll);
		}
		// A logged-out user or a null result gets an empty list, so the tab counts as loaded and
		// is not fetched again. OrderListUpdater then shows the tab's no-orders tip on the UI
		// thread.
		if (orders == null) {
			orders = Collections.emptyList();
		}
		if (isAll){
			activity.validOrders = orders;
		}
		else{
			activity.invalidOrders = orders;
		}
		// Both tabs post through validOrderView; nothing is posted when it is null.
		if (activity.validOrderView != null) {
			activity.validOrderView.post(new OrderListUpdater(this, isAll));
		}
	}
}
