/*
 * Clicks the comment list's m_VFooter when scrolling stops with the last adapter position visible;
 * onScroll does nothing.
 */
package com.norsato.chezhang.ui;

import android.widget.AbsListView;

final class RouteCommentListScrollListener implements AbsListView.OnScrollListener {
	final RouteCommentListActivity activity;

	RouteCommentListScrollListener(RouteCommentListActivity paramRouteCommentListActivity) {
		this.activity = paramRouteCommentListActivity;
	}

	@Override
	public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3) {
	}

	// Loads the next page once scrolling stops at the last item
	@Override
	public void onScrollStateChanged(AbsListView view, int stateId) {
		if (stateId == 0) {
			int last = view.getLastVisiblePosition();
			int count = view.getAdapter().getCount() - 1;
			int first = view.getFirstVisiblePosition();
			// A list still showing position 0 is skipped; e.g. with 30 rows, count is 29, and last
			// 29 with first 22 fires the click.
			if ((last == count) && (first != 0))
				activity.m_VFooter.performClick();
		}
	}
}
