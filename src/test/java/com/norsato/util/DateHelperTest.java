/*
 * Pins the default zone to Asia/Shanghai and checks DateHelper: day differences and same-date
 * tests count calendar days, not 24-hour spans, and DateOper leaves the Date passed in unchanged.
 */
package com.norsato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateHelperTest {

	private TimeZone m_Zone;

	@Before
	public void setUp() {
		// The default zone is JVM-wide, so it is saved here and put back in tearDown.
		m_Zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(m_Zone);
	}

	private static Date at(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months are zero-based, and clear() zeroes seconds and milliseconds so equal
		// arguments give equal Dates.
		c.set(y, m - 1, d, h, min);
		return c.getTime();
	}

	@Test
	public void calendarDaysNotHours() {
		Date now = at(2015, 3, 10, 23, 59);
		assertEquals(0, DateHelper.getDateDifference(at(2015, 3, 10, 0, 0), now));
		// These two times are only two minutes apart, but they fall on either side of midnight, so
		// they count as one day.
		assertEquals(1, DateHelper.getDateDifference(at(2015, 3, 11, 0, 1), now));
		assertEquals(-2, DateHelper.getDateDifference(at(2015, 3, 8, 23, 59), now));
		assertEquals(21, DateHelper.getDateDifference(at(2015, 3, 31, 12, 0), now));
		assertTrue(DateHelper.isSameDate(at(2015, 3, 10, 0, 0), now));
		assertFalse(DateHelper.isSameDate(at(2015, 3, 11, 0, 0), now));
		assertFalse(DateHelper.isSameDate(at(2016, 3, 9, 12, 0), at(2015, 3, 10, 12, 0)));
	}

	@Test
	public void dateOperAddsToACopy() {
		Date go = at(2015, 1, 31, 8, 30);
		assertEquals(at(2015, 2, 1, 8, 30), DateHelper.DateOper(go, Calendar.DAY_OF_MONTH, 1));
		assertEquals(at(2015, 1, 31, 8, 30), go);
	}
}
