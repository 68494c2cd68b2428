/*
 * Opens the calendar's month picker on a click, but only while the calendar's clickEnabled flag is
 * true; otherwise the click does nothing.
 */
package com.norsato.ui.app;

import android.view.View;

final class CalendarNavClickListener implements View.OnClickListener {
	final CalendarView calendarView;
	
	CalendarNavClickListener(CalendarView calendarView) {
		this.calendarView = calendarView;
	}

	public final void onClick(View v) {
		if (calendarView.clickEnabled == true) {
			calendarView.showMonthPicker();
		}
	}
}
