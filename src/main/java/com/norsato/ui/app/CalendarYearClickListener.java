/*
 * While clicks are enabled, hides the month picker and jumps the month pager, without smooth
 * scrolling, to the chosen month of the year currently shown.
 */
package com.norsato.ui.app;

import android.view.View;

import com.norsato.tern.util.StringUtil;

final class CalendarYearClickListener implements View.OnClickListener {
	final CalendarView calendarView;
	
	CalendarYearClickListener(CalendarView calendarView) {
		this.calendarView = calendarView;
	}

	public final void onClick(View view) {
		if (calendarView.clickEnabled) {
			calendarView.hideMonthPicker();
			// Pages are months, so page/12*12 is the first page of the shown year. For example,
			// page 27 with tag 5 gives 24 + 5 = 29; a tag that fails to parse counts as 0.
			int month = (calendarView.monthPager.getCurrentItem() / 12) * 12 + StringUtil.parseIntOr(StringUtil.asString(view.getTag()), 0);
			calendarView.monthPager.setCurrentItem(month, false);
		}
	}
}
