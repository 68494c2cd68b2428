/*
 * Runs one step of sliding a message row back right by swipeSlop pixels. It calls slideRight again
 * while the margin is negative. At zero it clears animating and the swiped view.
 */
package com.norsato.chezhang.ui;

import android.widget.LinearLayout;

/**
 * 向右滑动
 */
final class SystemMsgSlideRightTask implements Runnable {

	final SystemMsgActivity activity;

	SystemMsgSlideRightTask(SystemMsgActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) activity.swipedView.getLayoutParams();
		if (lp.leftMargin <= 0) {
			lp.leftMargin += activity.swipeSlop;
			// Clamping stops the row from overshooting its resting margin of 0.
			if (lp.leftMargin > 0)
				lp.leftMargin = 0;

			activity.swipedView.setLayoutParams(lp);
			activity.swipedView.invalidate();

			if (lp.leftMargin < 0)
				activity.slideRight(activity.swipedView);
			else {
				activity.animating = false;
				activity.swipedView = null;
			}
		} else {
			activity.animating = false;
			activity.swipedView = null;
		}
	}
}
