/*
 * Compares and shifts dates by calendar day in the default time zone, using a fresh Calendar on
 * each call so no state is shared.
 */
package com.norsato.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具（本地时区的日历日）。
 */
public class DateHelper {

	/**
	 * 两个时间是否同一天
	 */
	public static boolean isSameDate(Date a, Date b) {
		final Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		final Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		// Year plus day-of-year identifies one calendar day; the time of day is ignored.
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * a比b晚的日历天数：a在b的前天为-2，同一天为0，后天为2；与时刻无关。
	 */
	public static int getDateDifference(Date a, Date b) {
		// Rounding absorbs a 23 or 25 hour day where daylight saving time applies.
		return (int) Math.round((startOfDay(a) - startOfDay(b)) / 86400000D);
	}

	/**
	 * 返回d的一个副本，其calendarField加上amount（Calendar.add）。
	 */
	public static Date DateOper(Date d, int calendarField, int amount) {
		// The input Date is only read; the result is a new Date taken from the Calendar.
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(calendarField, amount);
		return c.getTime();
	}

	private static long startOfDay(Date d) {
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Truncating to local midnight: 3 Jan 23:00 minus 1 Jan 01:00 gives exactly 2 days.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
