/*
 * Triggers load-more on a RefreshListView by performing a click on its footer when scrolling comes
 * to rest with the last adapter item visible.
 */
package com.norsato.ui.app;

import android.widget.AbsListView;

final class LoadMoreScrollListener implements AbsListView.OnScrollListener {
	final RefreshListView refreshListView;

	LoadMoreScrollListener(RefreshListView refreshListView) {
		this.refreshListView = refreshListView;
	}

	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// The first-visible check keeps a list shown from its top from firing. For example, 20
		// items with positions 12 to 19 visible clicks the footer, but positions 0 to 19 all on
		// screen do not.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& this.refreshListView.listView.getLastVisiblePosition() == this.refreshListView.listView.getAdapter().getCount() - 1 
				&& this.refreshListView.listView.getFirstVisiblePosition() != 0) {
			this.refreshListView.footerLayout.performClick();
		}
	}

	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
}
