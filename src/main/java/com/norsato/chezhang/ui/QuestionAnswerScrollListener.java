/*
 * Watches the question-answer list and clicks the activity's footerView when the list comes to
 * rest with its last adapter position visible; onScroll does nothing.
 */
package com.norsato.chezhang.ui;

import android.widget.AbsListView;

final class QuestionAnswerScrollListener implements AbsListView.OnScrollListener {
	final QuestionAnswerActivity activity;

	QuestionAnswerScrollListener(QuestionAnswerActivity paramQuestionAnswerActivity) {
		this.activity = paramQuestionAnswerActivity;
	}

	public final void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3) {
	}

	// Loads the next page once scrolling stops at the last item
	public final void onScrollStateChanged(AbsListView view, int stateId) {
		if (stateId == 0) {
			int first = view.getFirstVisiblePosition();
			int last = view.getLastVisiblePosition();
			int count = view.getAdapter().getCount() - 1;
			// first != 0 skips a list resting at its top, such as one short enough to show every
			// row; with 20 rows, count is 19, and last 19 with first 12 fires the click.
			if ((first != 0) && (last == count))
				activity.footerView.performClick();
		}
	}
}
