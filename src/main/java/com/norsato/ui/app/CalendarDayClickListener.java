/*
 * Handles a tap on a calendar day cell when the calendar has a click listener. The cell's tag is
 * parsed with the calendar's dateFormat into its shared selectedDate, and the listener gets the
 * date, its text, the month and the month layout. On a month mismatch, a CalendarSelectRunnable
 * reselects the date 1.5 s later.
 */
package com.norsato.ui.app;

import android.view.View;
import android.widget.LinearLayout;

import com.norsato.tern.util.StringUtil;

import java.text.ParseException;

final class CalendarDayClickListener implements View.OnClickListener {
	final CalendarView calendarView;
	private final LinearLayout monthLayout;
	
	CalendarDayClickListener(final CalendarView calendarView, LinearLayout monthLayout) {
		this.calendarView = calendarView;
		this.monthLayout = monthLayout;
	}
	
	public final void onClick(View view) {
		if(calendarView.calendarClickListener != null){
			try {
				String dateString = StringUtil.asString(view.getTag());
				calendarView.selectedDate = calendarView.dateFormat.parse(dateString);
				// The month comes from the month layout's tag, falling back to the date's 0-based
				// getMonth(). displayViewMonth is 1-based, so a tag of 4 matches a date in April.
				int selectedMonth = StringUtil.parseIntOr(StringUtil.asString(this.monthLayout.getTag()), calendarView.selectedDate.getMonth());
				int displayViewMonth = calendarView.selectedDate.getMonth() + 1;
				calendarView.calendarClickListener.onCalendarClick(calendarView.selectedDate, dateString, selectedMonth, monthLayout);
				if (displayViewMonth != selectedMonth) {
					this.calendarView.monthPager.postDelayed(new CalendarSelectRunnable(this), 1500);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}
}
