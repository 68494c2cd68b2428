package com.norsato.ui.myview;

import android.widget.AbsListView;

final class TimeViewScrollListener implements AbsListView.OnScrollListener {
	final TimeView timeView;

	TimeViewScrollListener(TimeView timeView) {
		this.timeView = timeView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Only idle is handled. Once scrolling stops, the wheel snaps to the row m_ContainItemSize below
	 * the first visible one. m_ContainItemSize is 0 before the first pre-draw.
	 */
	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
			int centerPosition = view.getFirstVisiblePosition()
					+ timeView.m_ContainItemSize;
			timeView.seletedItem(view, centerPosition); // 取中心线所在的一条
			break;
		}
		}
	}
}
