package com.norsato.chezhang.ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.norsato.util.DateHelper;

/**
 * 日期范围
 * 
 */
public final class DateRange {
	private int startSlot, endSlot;
	private Date startDate, endDate;

	public final Date getStartDate() {
		return startDate;
	}

	public final void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public final Date getEndDate() {
		return endDate;
	}

	public final void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the startSlot
	 */
	public final int getStartSlot() {
		return startSlot;
	}

	/**
	 * @param startSlot
	 *            the startSlot to set
	 */
	public final void setStartSlot(int startSlot) {
		this.startSlot = startSlot;
	}

	/**
	 * @return the endSlot
	 */
	public final int getEndSlot() {
		return endSlot;
	}

	/**
	 * @param endSlot
	 *            the endSlot to set
	 */
	public final void setEndSlot(int endSlot) {
		this.endSlot = endSlot;
	}

	public final List listDays() {
		// Local calendar days are counted, and both ends are included. For example, a start and end
		// on consecutive days give 2. If end is before start, the count is 0 or less and the list
		// is empty. A null date throws.
		long l = DateHelper.getDateDifference(endDate, startDate) + 1;
		// Steps forward one calendar day at a time from startDate and keeps its time of day.
		final Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		final List r = new ArrayList();
		for (int i = 0; i < l; i++) {
			r.add(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return r;
	}

	@SuppressWarnings("deprecation")
	public final boolean containsDate(Date date) {
		// Only month (0-based) and day of month are compared, and the year is ignored. A range
		// from Mar 5 to Apr 10 contains Mar 20 of any year. A range whose start falls later in
		// the year than its end, such as Dec 20 to Jan 5, runs over New Year.
		// Each date is keyed as month * 100 + day, so keys follow the order of the year.
		int day = date.getMonth() * 100 + date.getDate();
		int start = startDate.getMonth() * 100 + startDate.getDate();
		int end = endDate.getMonth() * 100 + endDate.getDate();
		return start <= end ? start <= day && day <= end : start <= day || day <= end;
	}
}
