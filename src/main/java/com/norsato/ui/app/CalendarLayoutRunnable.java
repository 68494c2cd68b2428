/*
 * Wraps a call to CalendarView.updateMonthLayout for the layout given at construction, so that
 * call can be posted to run later.
 */
package com.norsato.ui.app;

import android.widget.LinearLayout;

final class CalendarLayoutRunnable implements Runnable {
	final CalendarView calendarView;
	private final LinearLayout layout;
	
	CalendarLayoutRunnable(CalendarView calendarView, LinearLayout layout) {
		this.calendarView = calendarView;
		this.layout = layout;
	}

	public final void run() {
		calendarView.updateMonthLayout(layout);
	}
}
