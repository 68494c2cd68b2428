/*
 * Tests the search page that lists coaches between two places on a given day. open passes a
 * SearchParam in the go_coach_serach_param extra and waits until the adapter has rows, so it suits
 * only searches that return coaches. click offsets the list position by the header count, and
 * times formats each coach's departure with PageHelp. One test runs the filter page and feeds its
 * result back. The other follows phone booking through to recording a ticket, then searches a day
 * with no coaches.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.SearchParam;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * 另一版本的两地班次页：搜两地之间某天的班次，按筛选页选的条件和车站筛选，选中的班次去填订单；
 * 没有在线售票的班次时列出电话订票的班次（拨号后问要不要记下车票，记下的带着班次的线路），当天没有班次时推荐以后有班次的一天。
 */
@RunWith(RobolectricTestRunner.class)
public class CoachResultActivityTest extends LoggedInTest {

	static ActivityController<CoachResultActivity> open(String from, String to, Date date) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CoachResultActivity.class).putExtra("go_coach_serach_param",
				new SearchParam(from, to, date));
		ActivityController<CoachResultActivity> c = Robolectric.buildActivity(CoachResultActivity.class, i).setup();
		Screens.waitFor(() -> c.get().coachAdapter.getCount() > 0);
		return c;
	}

	static View row(CoachResultActivity a, int position) {
		return a.coachAdapter.getView(position, null, a.listView);
	}

	/** 点第position个班次（列表上方有下拉刷新头和推荐提示） */
	static void click(CoachResultActivity a, int position) {
		// getHeaderViewsCount covers every header the list has, so coach 0 maps to the first coach
		// row whether or not the recommend header is added.
		a.listView.performItemClick(row(a, position), a.listView.getHeaderViewsCount() + position, position);
	}

	static List<String> times(CoachResultActivity a) {
		List<String> ls = new ArrayList<String>();
		for (int i = 0; i < a.coachAdapter.getCount(); i++) {
			// Times come from the coach objects rather than the rendered rows, in the short time
			// format.
			ls.add(PageHelp.formatShortTime(a.coachAdapter.getItem(i).getDepartTime()));
		}
		return ls;
	}

	/**
	 * 广州到深圳明天的11个班次（两条线路）；筛选“当前可购买”、下车站罗湖后剩下罗湖线的5个；选一个去填订单。
	 */
	@Test
	public void coachesBetweenTwoPlacesWithFilters() throws Exception {
		CoachResultActivity a = open("广州", "深圳", CoachActivityTest.daysAhead(1)).get();
		// Eleven coaches from two routes; the first, at 06:40, alights at a Futian station, so it
		// is not on the Luohu route.
		assertEquals(11, a.coachAdapter.getCount());
		assertEquals("06:40", OrderActivityTest.text(row(a, 0), R.id.tv_coach_time));
		assertEquals("下车：福田汽车站", OrderActivityTest.text(row(a, 0), R.id.tv_endname));
		assertEquals("GS0700", OrderActivityTest.text(row(a, 1), R.id.tv_coachnum));
		assertEquals("坐2站", OrderActivityTest.text(row(a, 1), R.id.tv_through_num));
		assertEquals("￥75 [易退票、线上退票、自行退票、免童票]", OrderActivityTest.text(row(a, 1), R.id.tv_price));

		a.findViewById(R.id.v_headRight).performClick();
		// The filter page is built from the started intent and its result is returned with
		// receiveResult. Robolectric does not pass results between activities by itself.
		Intent toFilter = shadowOf(a).getNextStartedActivity();
		RouteFilterActivity f = Robolectric.buildActivity(RouteFilterActivity.class, toFilter).setup().get();
		f.findViewById(R.id.v_down_station).performClick();
		ListView down = (ListView) f.findViewById(R.id.lv_down_stations);
		assertEquals(2, down.getAdapter().getCount());
		// The order of the alighting stations is not assumed, so the index of the Luohu row is
		// looked up.
		int luohu = "罗湖汽车站".equals(down.getAdapter().getItem(0)) ? 0 : 1;
		down.performItemClick(down.getAdapter().getView(luohu, null, down), luohu, luohu);
		f.findViewById(R.id.ctv_canbuy).performClick();
		f.onBackPressed();
		shadowOf(a).receiveResult(toFilter, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		// Luohu alighting plus buyable now leaves 5 of the 11. The grabbed 14:30 special and the
		// sold-out 19:30 drop out, and the rest are listed in departure order.
		Screens.waitFor(() -> a.coachAdapter.getCount() == 5);
		assertEquals(Arrays.asList("07:00", "08:30", "10:00", "12:00", "17:00"), times(a));

		click(a, 0);
		// Clicking a coach opens the new order form with the coach id in go_coach.
		Intent fill = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderFillNewActivity.class.getName(), fill.getComponent().getClassName());
		Coach chosen = m_DataSource.getObject(fill.getStringExtra("go_coach"));
		// The chosen coach's remote id begins with route r1.
		assertTrue(chosen.getPersistenceId().getRemoteId().startsWith("r1-"));
	}

	/**
	 * 广州到佛山只有电话订票的流水班：点了拨订票电话，回来后问要不要记录，记录去记车票页；
	 * 芳村到珠海只在周五到周日发车，平日搜时推荐下一个周五的班次。
	 */
	@Test
	public void phoneBookingAndARecommendedDay() throws Exception {
		ActivityController<CoachResultActivity> c = open("广州", "佛山", CoachActivityTest.daysAhead(1));
		CoachResultActivity a = c.get();
		assertEquals(Arrays.asList("06:30", "21:30"), times(a));
		// Phone-booking coaches show a departure code with a marker instead of a coach number.
		assertEquals("0630(流水班)", OrderActivityTest.text(row(a, 0), R.id.tv_coachnum));
		click(a, 0);
		Intent dial = shadowOf(a).getNextStartedActivity();
		// Clicking such a coach opens the dialer rather than the order form.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0757-00000104", dial.getDataString());
		// The dial result comes back cancelled. Two pause and resume cycles follow, and then the
		// record prompt is accepted with confirmDialog.
		shadowOf(a).receiveResult(dial, Activity.RESULT_CANCELED, null);
		c.pause().resume().pause().resume();
		Screens.confirmDialog();
		Intent record = shadowOf(a).getNextStartedActivity();
		assertEquals(TicketNewActivity.class.getName(), record.getComponent().getClassName());
		// 记下的车票带着这个班次的线路
		TicketNewActivity t = Robolectric.buildActivity(TicketNewActivity.class, record).setup().get();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The pickers are bypassed by calling onDateSet and onTimeSet directly. Calendar.MONTH is
		// zero-based, matching the month a date picker passes.
		t.findViewById(R.id.et_record_date).performClick();
		t.onDateSet(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		t.findViewById(R.id.et_record_time).performClick();
		t.onTimeSet(6, 30);
		t.findViewById(R.id.v_headRight).performClick();
		assertEquals("记录成功", Screens.toast());
		// search("1=1") matches every BookOrder; the first one is the order just recorded, and it
		// carries the dialled coach's route name.
		BookOrder order = AbstractResultPage.toList(m_DataSource.getPersister(BookOrder.class).search("1=1"), -1).get(0);
		assertEquals("广州汽车客运站→佛山汽车站", order.getCoachName());

		Calendar weekday = Calendar.getInstance();
		// The loop steps forward from tomorrow until a Monday to Thursday, a day with no Fangcun
		// coaches.
		do {
			weekday.add(Calendar.DATE, 1);
		} while (weekday.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || weekday.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
				|| weekday.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
		Calendar friday = (Calendar) weekday.clone();
		// Then it advances to the following Friday, the day the page is expected to recommend.
		while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
			friday.add(Calendar.DATE, 1);
		}
		CoachResultActivity b = open("芳村", "珠海", weekday.getTime()).get();
		// On a day without coaches the recommend header becomes visible, and the title shows the
		// Friday's date.
		assertEquals(View.VISIBLE, b.recommendHeader.getVisibility());
		assertEquals(Arrays.asList("09:00", "15:00"), times(b));
		assertEquals(PageHelp.formatDate(friday.getTime()), OrderActivityTest.title(b));
	}
}
