/*
 * Checks that reservation windows and date ranges crossing New Year are judged by local calendar
 * days. A test may swap the JVM default time zone, and it is restored after each test. Dates come
 * from at, which builds them in whatever zone is current at the call.
 */
package com.norsato.chezhang.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/**
 * 预约取票的日期范围：跨年的范围（也是预约时段的），和按本地日子数出的可预约日。
 */
public class ReservationParamsTest {
	/**
	 * Captured when the test instance is built, so restoreZone can put back the JVM-wide default
	 * that a test changes.
	 */
	final TimeZone m_Zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(m_Zone);
	}

	static Date at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// clear zeroes seconds and milliseconds so dates compare exactly; months are 1-based here,
		// e.g. at(y, 1, 2, 7) sets Calendar month 0.
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		return c.getTime();
	}

	@Test
	public void aRangeOverNewYear() {
		// Set before any at call, because at reads the default zone through Calendar.getInstance.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		ReservationParams p = new ReservationParams();
		// 早上七点开始、第四天九点结束：本地是4天（按UTC算会是5天）
		p.setBeginDate(at(2026, 12, 30, 7));
		p.setLastDate(at(2027, 1, 2, 9));
		assertTrue(p.canReservate(at(2026, 12, 31, 12)));
		assertTrue(p.canReservate(at(2027, 1, 1, 12)));
		assertFalse(p.canReservate(at(2027, 1, 3, 12)));
		assertFalse(p.canReservate(at(2025, 12, 31, 12)));
		List<Date> days = p.getReservateDates();
		assertEquals(4, days.size());
		// The fourth day keeps the begin time 07:00, not the last date's 09:00.
		assertEquals(at(2027, 1, 2, 7), days.get(3));
	}

	/** 预约时段的日期范围跨年时（只比月、日）：含新年后的日子，不含范围外的 */
	@Test
	public void aDateRangeOverNewYear() {
		DateRange r = new DateRange();
		r.setStartDate(at(2026, 12, 20, 0));
		r.setEndDate(at(2027, 1, 5, 0));
		assertTrue(r.containsDate(at(2027, 1, 5, 12)));
		assertFalse(r.containsDate(at(2027, 6, 1, 12)));
	}
}
