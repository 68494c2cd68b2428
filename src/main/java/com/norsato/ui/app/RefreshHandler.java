/*
 * Applies header animation steps from RefreshRunnable to a RefreshListView on the handler's
 * thread. arg2 carries the header's new top margin, and arg1 is 1 only on an animation's final
 * message. what 1 just moves the header. what 3 also updates the header view on every step, while
 * what 2 updates it only on the final step. For 2 and 3, the final message calls onRefresh when a
 * refresh listener is set.
 */
package com.norsato.ui.app;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler {
	final RefreshListView refreshListView;
	
	RefreshHandler(final RefreshListView listView) {
		this.refreshListView = listView;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
		case 1:
			refreshListView.headerLayoutParams.topMargin = msg.arg2;
			refreshListView.headerLayout.setLayoutParams(refreshListView.headerLayoutParams);
			break;
		case 3:
			refreshListView.updateHeaderView();
			refreshListView.headerLayoutParams.topMargin = msg.arg2;
			refreshListView.headerLayout.setLayoutParams(refreshListView.headerLayoutParams);
			if (1 == msg.arg1) {
				if (refreshListView.refreshListener != null) {
					refreshListView.refreshListener.onRefresh(refreshListView.listView);
				}
			}
			break;
		case 2:
			refreshListView.headerLayoutParams.topMargin = msg.arg2;
			refreshListView.headerLayout.setLayoutParams(refreshListView.headerLayoutParams);
			if (1 == msg.arg1) {
				if (refreshListView.refreshListener != null) {
					refreshListView.updateHeaderView();
					refreshListView.refreshListener.onRefresh(refreshListView.listView);
				}
			}
			break;
		}
	}
	
}
