/*
 * Loads more comments automatically by clicking the footer when scrolling comes to rest on the
 * last item.
 */
package com.norsato.chezhang.ui;

import android.widget.AbsListView;

/**
 * 评论列表滚动监听器
 */
final class XianQuanCommentScrollListener implements AbsListView.OnScrollListener {

	final XianQuanCommentListActivity activity;

	XianQuanCommentScrollListener(XianQuanCommentListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scroll state 0 means idle. Requiring a first position other than 0 skips lists whose top
		// row is still showing.
		if (0 == scrollState
				&& view.getLastVisiblePosition() == view.getAdapter().getCount() - 1
				&& view.getFirstVisiblePosition() != 0)
			activity.footerView.performClick();
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
