/*
 * Runs one step of sliding a message row left by swipeSlop pixels. It calls slideLeft again until
 * the left margin reaches -deleteWidth, then clears animating.
 */
package com.norsato.chezhang.ui;

import android.widget.LinearLayout;

/**
 * 向左滑动
 */
final class SystemMsgSlideLeftTask implements Runnable {

	final SystemMsgActivity activity;

	SystemMsgSlideLeftTask(SystemMsgActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) activity.swipedView.getLayoutParams();
		if (lp.leftMargin > -activity.deleteWidth) {
			lp.leftMargin -= activity.swipeSlop;
			// Example: a margin of -90 with a slop of 20 and a width of 100 becomes -110, which is
			// clamped to -100.
			if (lp.leftMargin <= -activity.deleteWidth)
				lp.leftMargin = -activity.deleteWidth;

			activity.swipedView.setLayoutParams(lp);
			activity.swipedView.invalidate();

			if (lp.leftMargin > -activity.deleteWidth)
				activity.slideLeft(activity.swipedView);
			else
				activity.animating = false;
		} else
			activity.animating = false;
	}
}
