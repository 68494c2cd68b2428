/*
 * Reselects the calendar's selectedDate, reading the field when run so the latest tapped date is
 * used.
 */
package com.norsato.ui.app;

final class CalendarSelectRunnable implements Runnable {
	final CalendarDayClickListener outer;
	
	CalendarSelectRunnable(CalendarDayClickListener outer) {
		this.outer = outer;
	}

	public final void run() {
		outer.calendarView.selectDate(outer.calendarView.selectedDate);
	}
}
