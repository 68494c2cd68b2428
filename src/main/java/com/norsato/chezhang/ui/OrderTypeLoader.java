/*
 * Reads the logged-in user's local orders for the activity's orderType and posts the result to the
 * UI.
 */
package com.norsato.chezhang.ui;

import java.util.List;

/**
 * load order data runnable
 */
final class OrderTypeLoader implements Runnable {

	final MyOrderWithTypeActivity activity;

	OrderTypeLoader(MyOrderWithTypeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		List list = null;
		if (activity.hasLogin()) {
			list = activity.m_LoginUser.getLocalOrders(activity.orderType);
		}
		// When logged out or when no list comes back, only the tip text changes and
		// activity.orders keeps its old value. Otherwise orders is stored before
		// OrderTypeListUpdater is posted, because the updater reads it.
		if (list == null) {
			activity.tipView.post(new Runnable() {
				@Override
				public void run() {
					activity.tipView.setText("暂无订单数据");
				}
			});
		} else {
			activity.orders = list;
			activity.orderList.post(new OrderTypeListUpdater(this));
		}
	}
}
