/*
 * When the fade-in ends, it only clears calendarAnimating so the calendar can be toggled again;
 * unlike the hide listener, it leaves the container visible.
 */
package com.norsato.chezhang.ui;

import android.view.animation.Animation;

/**
 * 日历淡入结束后才可再开关日历
 */
final class BackCoachShowCalendarListener implements Animation.AnimationListener {
	final BackCoachActivity activity;

	BackCoachShowCalendarListener(BackCoachActivity activity) {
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
	}
}
