/*
 * Clears every calendar mark, then marks the current order date in one fixed color and calls
 * notifyChanged, so the calendar redraws with only that mark.
 */
package com.norsato.chezhang.ui;

import android.graphics.Color;

/**
 * 换到推荐日期后，日历上改标推荐的那天
 */
final class BackCoachRecommendDateTask implements Runnable {
	final BackCoachActivity activity;

	BackCoachRecommendDateTask(BackCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.calendarView.removeAllMarks();
		activity.calendarView.addMarks(activity.orderInfo.getDate(), Color.parseColor("#54cfb6"), null);
		activity.calendarView.notifyChanged();
	}
}
