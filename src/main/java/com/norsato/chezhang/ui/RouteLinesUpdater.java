package com.norsato.chezhang.ui;

import android.graphics.Color;
import android.view.View;

import java.util.Date;

/**
 * Redraws the calendar marks for the chosen dates: one unlabeled mark for a one-way trip, or a
 * labeled outbound and return mark for a round trip. It then sets the calendar up from today and
 * hides its layout.
 */
final class RouteLinesUpdater implements Runnable {

	RouteLinesUpdater(RouteResultActivity parent) {
		this.activity = parent;
	}
	
	final RouteResultActivity activity;
	
	@Override
	public final void run() {
		// Marks are cleared first, so dates from an earlier selection don't remain.
		activity.calendarView.clearMarks();
        if (!activity.roundTrip) {
        	activity.calendarView.addMark(activity.goDate, Color.parseColor("#fa6648"), null);
        } else {
        	activity.calendarView.addMark(activity.goDate, Color.parseColor("#fa6648"), "去程");
        	activity.calendarView.addMark(activity.returnDate, Color.parseColor("#54cfb6"), "返程");
        }
        activity.calendarView.setup(activity.getSupportFragmentManager(), new Date());
        activity.calendarLayout.setVisibility(View.GONE);
	}

}
