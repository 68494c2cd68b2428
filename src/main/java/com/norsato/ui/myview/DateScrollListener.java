/*
 * Snaps a DateView wheel once its list stops scrolling. When the list goes idle, it takes the row
 * visibleRows below the first visible one and asks the DateView to scroll to it.
 */
package com.norsato.ui.myview;

import android.widget.AbsListView;
import android.widget.ListView;

final class DateScrollListener implements AbsListView.OnScrollListener {
    final DateView dateView;

    DateScrollListener(DateView dateView) {
        this.dateView = dateView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        switch(scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                ListView v = (ListView) view;
                // Example: if the first visible position is 5 and visibleRows is 2, the target is
                // 7. The cast above throws if the view is not a ListView.
                int centerPosition = v.getFirstVisiblePosition() + dateView.visibleRows;
                dateView.scrollToPosition(v, centerPosition); // 取中心线所在的一条
                break;
            }
        }
    }
}
