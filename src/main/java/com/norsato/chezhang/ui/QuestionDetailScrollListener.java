/*
 * Clicks the question detail activity's footerView when its list stops scrolling with the last
 * adapter position visible; onScroll is left empty.
 */
package com.norsato.chezhang.ui;

import android.widget.AbsListView;

final class QuestionDetailScrollListener implements AbsListView.OnScrollListener {
	final QuestionDetailActivity activity;

	QuestionDetailScrollListener(QuestionDetailActivity paramQuestionDetailActivity) {
		this.activity = paramQuestionDetailActivity;
	}

	public final void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3) {
	}

	// Loads the next page once scrolling stops at the last item
	public final void onScrollStateChanged(AbsListView view, int stateId) {
		if (stateId == 0) {
			int first = view.getFirstVisiblePosition();
			int last = view.getLastVisiblePosition();
			int count = view.getAdapter().getCount() - 1;
			// A list resting with position 0 visible never fires; e.g. 15 rows give count 14, so
			// first 8 and last 14 click, but first 0 and last 14 do not.
			if ((first != 0) && (last == count))
				activity.footerView.performClick();
		}
	}
}
