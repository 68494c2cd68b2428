/*
 * Drives a CalendarView animation: the calendar's animated view is made visible when the animation
 * starts, CalendarView.finishAnimation is called when it ends, and repeats are ignored.
 */
package com.norsato.ui.app;

import android.view.View;
import android.view.animation.Animation;

final class CalendarAnimListener implements Animation.AnimationListener {
	final CalendarView calendarView;
	
	CalendarAnimListener(final CalendarView calendarView) {
		this.calendarView = calendarView;
	}

	public final void onAnimationStart(Animation animation) {
		calendarView.animatedView.setVisibility(View.VISIBLE);
	}
	
	public final void onAnimationRepeat(Animation animation) {}
	
	public final void onAnimationEnd(Animation animation) {
		CalendarView.finishAnimation(calendarView);
	}
}
