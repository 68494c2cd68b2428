/*
 * Loads more fans automatically when scrolling stops on the last item, by simulating a click on
 * the footer view.
 */
package com.norsato.chezhang.ui;

import android.widget.AbsListView;

/**
 * 粉丝列表滚动监听
 */
final class XQFansListScrollListener implements AbsListView.OnScrollListener {

	final XQFansListActivity activity;

	XQFansListScrollListener(XQFansListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// State 0 means idle. The first-position check skips lists whose first item is still
		// showing, such as one that fits on a single screen.
		if (0 == scrollState
				&& view.getLastVisiblePosition() == view.getAdapter()
						.getCount() - 1
				&& view.getFirstVisiblePosition() != 0) {
			// 实现自动加载
			activity.footerView.performClick();
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

}
