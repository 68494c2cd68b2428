/*
 * Runs when the calendar fade-out animation ends. It clears the flag that blocks toggling and
 * hides the calendar container with GONE, so the container no longer takes layout space or
 * touches; start and repeat events are ignored.
 */
package com.norsato.chezhang.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * 日历淡出结束后隐藏日历背景，之后才可再开关日历
 */
final class BackCoachHideCalendarListener implements Animation.AnimationListener {
	final BackCoachActivity activity;

	BackCoachHideCalendarListener(BackCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.calendarAnimating = false;
		activity.calendarContainer.setVisibility(View.GONE);
	}
}
