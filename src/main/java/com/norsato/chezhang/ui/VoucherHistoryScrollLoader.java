/*
 * Turns scrolling to the end of the use-record list into a load-more request by clicking that
 * list's footer.
 */
package com.norsato.chezhang.ui;

import android.widget.AbsListView;

final class VoucherHistoryScrollLoader implements AbsListView.OnScrollListener {

	final MyCouponVoucherActivity activity;

	VoucherHistoryScrollLoader(MyCouponVoucherActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only when scrolling stops (state 0) with the last row visible. A list still showing
		// row 0 is skipped, so a list that fits on one screen does not click the footer.
		if (scrollState == 0) {
			if (view.getLastVisiblePosition() == view.getAdapter().getCount() - 1) {
				if (view.getFirstVisiblePosition() != 0) {
					activity.useFooter.performClick();
				}
			}
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
