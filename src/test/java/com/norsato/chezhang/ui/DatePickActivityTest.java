/*
 * Opens the date picker with departure and return dates and a flag saying which one is picked, and
 * waits until the calendar shows today. Day cells are found by walking the view tree for TextViews
 * whose tag equals CalendarView.format(day). The same day can appear on its own month page and
 * greyed on a neighbouring page, and clicking every match is enough. The tests check that past
 * days are grey and inert, that a future day is returned and that a return before departure is
 * refused. They also cover a return in the next month and today's mark in the calendar dialog.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.ui.app.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * 选出发日期：今天以前的日子不能点；点一天就交回车票页；往返时返程早于去程不交回。
 */
@RunWith(RobolectricTestRunner.class)
public class DatePickActivityTest {

	/**
	 * Today plus n days at the current time of day; Calendar rolls over months and years, and a
	 * negative n gives past days.
	 */
	static Date days(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		return c.getTime();
	}

	/** @return 日历上标着这一天的格子（本月页上的，和相邻月页上灰色的） */
	static List<TextView> cells(View v, Date day) {
		List<TextView> ls = new ArrayList<TextView>();
		// Matching on the tag, not the text, so a cell whose text carries a suffix such as 返程 or
		// 今天 is still found.
		if (v instanceof TextView && CalendarView.format(day).equals(v.getTag())) {
			ls.add((TextView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ls.addAll(cells(((ViewGroup) v).getChildAt(i), day));
			}
		}
		return ls;
	}

	static DatePickActivity open(Date dept, Date back, boolean isGo) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DatePickActivity.class)
				.putExtra("fromclass", RouteActivity.class.getName()).putExtra("deptDate", dept)
				.putExtra("hasTwo", back != null).putExtra("backDate", back).putExtra("isgo", isGo);
		final DatePickActivity a = Robolectric.buildActivity(DatePickActivity.class, i).setup().get();
		final Date today = new Date();
		// 日历在100毫秒后显示
		waitFor(() -> !cells(a.getWindow().getDecorView(), today).isEmpty());
		return a;
	}

	/** 点这一天（只有它所在月的那页上的格子接受点击） */
	static void click(Activity a, Date day) {
		for (TextView cell : cells(a.getWindow().getDecorView(), day)) {
			cell.performClick();
		}
	}

	@Test
	public void pastDaysAreGreyAndAFutureDayIsReturned() throws Exception {
		DatePickActivity a = open(days(1), null, true);
		Date yesterday = days(-1);
		// When today is the 1st, yesterday falls in the previous month and this check is skipped.
		if (yesterday.getMonth() == new Date().getMonth()) {
			for (TextView cell : cells(a.getWindow().getDecorView(), yesterday)) {
				assertFalse(cell.isClickable());
				assertEquals(Color.LTGRAY, cell.getCurrentTextColor());
			}
		}
		Date chosen = days(4);
		// Four days ahead is after the departure one day ahead, so the pick is accepted and the
		// screen finishes.
		click(a, chosen);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(CalendarView.format(chosen), CalendarView.format((Date) result.getSerializableExtra("deptDate")));
		assertNull(result.getSerializableExtra("backDate"));
	}

	@Test
	public void returnBeforeDepartureIsRefused() throws Exception {
		// isGo false means the return date is being picked; one day ahead is before the departure
		// three days ahead.
		DatePickActivity a = open(days(3), days(5), false);
		click(a, days(1));
		assertFalse(a.isFinishing());
		assertEquals("返程日期应该在去程日期之后", Screens.toast());
	}

	@Test
	public void returnInTheNextMonth() throws Exception {
		Date dept = days(1);
		Calendar c = Calendar.getInstance();
		c.setTime(dept);
		c.add(Calendar.MONTH, 1);
		// Moving one month on from the departure and setting day 10, then 12, keeps both days
		// after departure. For example, a departure on Jan 31 becomes Feb 28 and then Feb 10, with
		// the chosen day Feb 12.
		c.set(Calendar.DAY_OF_MONTH, 10);
		Date back = c.getTime();
		c.set(Calendar.DAY_OF_MONTH, 12);
		Date chosen = c.getTime();
		DatePickActivity a = open(dept, back, true);
		// 选返程，日历翻到下个月（Robolectric不画，ViewPager的平滑翻页走不完，这里像手指那样翻过去）
		a.findViewById(R.id.rb_back).performClick();
		ViewPager pager = (ViewPager) a.findViewById(R.id.calendarView);
		// Pages are indexed here as year*12+month from Date's getters; passing false jumps
		// straight to the page.
		pager.setCurrentItem(chosen.getYear() * 12 + chosen.getMonth(), false);
		// Runs the queued main-thread work so the new page's cells exist before clicking.
		ShadowLooper.idleMainLooper();
		click(a, chosen);
		// 日历重画，标出返程日
		boolean marked = false;
		for (TextView cell : cells(a.getWindow().getDecorView(), chosen)) {
			// Any one matching cell carrying the 返程 suffix counts, whichever page it is on.
			marked |= cell.getText().toString().endsWith("返程");
		}
		assertTrue(marked);
		assertTrue(a.isFinishing());
		Intent result = shadowOf(a).getResultIntent();
		// Picking only the return leaves the departure date as it was given.
		assertEquals(CalendarView.format(dept), CalendarView.format((Date) result.getSerializableExtra("deptDate")));
		assertEquals(CalendarView.format(chosen), CalendarView.format((Date) result.getSerializableExtra("backDate")));
	}

	@Test
	public void calendarDialogShowsThisMonth() throws Exception {
		final CalendarDialogActivity a = Robolectric.buildActivity(CalendarDialogActivity.class).setup().get();
		final Date today = new Date();
		waitFor(() -> !cells(a.getWindow().getDecorView(), today).isEmpty());
		boolean marked = false;
		for (TextView cell : cells(a.getWindow().getDecorView(), today)) {
			marked |= cell.getText().toString().endsWith("今天");
		}
		assertTrue(marked);
	}
}
