/*
 * Loads each order tab's data the first time that tab is selected, and moves the tab indicator on
 * every selection.
 */
package com.norsato.chezhang.ui;

import android.support.v4.view.ViewPager;

final class OrderPageChangeListener implements ViewPager.OnPageChangeListener {

	final MyOrderActivity activity;

	OrderPageChangeListener(MyOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		// Page 0 is the valid-order tab and loads with processOrder(true); any other page loads
		// invalid orders with processOrder(false). A non-null list means the tab is already
		// loaded, so it is not loaded again.
		if (position == 0) {
			if (activity.validOrders == null) {
				activity.showView(activity.validTipView);
				activity.processOrder(true);
			}
		} else if (activity.invalidOrders == null) {
			activity.showView(activity.invalidTipView);
			activity.processOrder(false);
		}
		activity.moveBar(position);
	}
}
