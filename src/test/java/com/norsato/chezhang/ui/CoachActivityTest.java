/*
 * Tests the coach-list screen against a server started for each test and a logged-in app. Helpers
 * build a one-way outbound OrderHolder for a route and day, launch CoachActivity with it, and read
 * rows through the wrapped adapter so the header view is skipped. Tests check the order and texts
 * of seeded coaches, which picks are refused, the result returned for a valid pick, reloading and
 * the nearest-day suggestion when the date changes, and the message shown when the server is down.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 班次：服务端替身按线路和日子算出的班次（特价在前、余票、售罄、线粉立减），换日子，选班次回到订单。
 * 种子：广州—深圳罗湖（r1）10:00特价3张、14:30特价已抢光、08:30仅剩2张、19:30售罄。
 */
@RunWith(RobolectricTestRunner.class)
public class CoachActivityTest {
	/**
	 * Route key for CoachSearchParams: route id, two station ids and a display name,
	 * comma-separated.
	 */
	static final String R1 = "r1,GisPortStation-1,GisPortStation-4,广州汽车客运站→罗湖汽车站";

	Server m_Server;

	@Before
	public void setUp() throws Exception {
		// Started before the host is prepared so that login reaches it; tearDown closes it, and
		// failedLoad closes it early.
		m_Server = Server.start();
		StartApp.prepareHost();
		BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
		// A failed login stops the test here rather than later inside a screen.
		assertTrue(app.getDataSource().getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * Counts from now and keeps the time of day, e.g. daysAhead(1) at 15:20 is tomorrow at 15:20.
	 */
	static Date daysAhead(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/** @return 单程、去程的班次选择 */
	static OrderFillActivity.OrderHolder holder(String route, Date date) {
		CoachSearchParams csp = new CoachSearchParams(route);
		csp.setDate(date);
		return new OrderFillActivity.OrderHolder(csp, false, true);
	}

	static CoachActivity open(OrderFillActivity.OrderHolder holder) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CoachActivity.class).putExtra("object", holder);
		return Robolectric.buildActivity(CoachActivity.class, i).setup().get();
	}

	static ListAdapter coaches(Activity a) {
		// The list's adapter is a HeaderViewListAdapter because of the hint header; unwrapping it
		// makes position 0 the first coach.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lv_coach)).getAdapter()).getWrappedAdapter();
	}

	static View row(Activity a, int position) {
		return coaches(a).getView(position, null, (ListView) a.findViewById(R.id.lv_coach));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 点列表的一行（列表有一个提示的表头） */
	static void click(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.lv_coach);
		// The list position is shifted by one for the header while the id stays the coach
		// position, e.g. click(a, 6) passes position 7 and id 6.
		lv.performItemClick(row(a, position), position + 1, position);
	}

	static List<String> times(Activity a) {
		List<String> ls = new ArrayList<String>();
		// Every row is inflated through getView with no recycled view, even rows that are off
		// screen.
		for (int i = 0; i < coaches(a).getCount(); i++) {
			ls.add(text(row(a, i), R.id.tv_time));
		}
		return ls;
	}

	/**
	 * 一天的班次：特价在前，价格、余票、售罄和线粉立减；抢光的特价不能选，售罄的不能买，选好的回到订单。
	 */
	@Test
	public void chooseACoachOfTheDay() throws Exception {
		OrderFillActivity.OrderHolder holder = holder(R1, daysAhead(1));
		CoachActivity a = open(holder);
		Screens.waitFor(() -> coaches(a).getCount() > 0);
		// The two offers come first, then the regular coaches in time order.
		assertEquals(Arrays.asList("10:00", "14:30", "07:00", "08:30", "12:00", "17:00", "19:30"), times(a));
		View offer = row(a, 0);
		assertEquals("￥50", text(offer, R.id.tv_price));
		assertEquals("仅剩3张", text(offer, R.id.tv_remainder));
		assertEquals("已被抢光，下次早点来", text(row(a, 1), R.id.tv_remainder));
		View normal = row(a, 2);
		assertEquals("￥75", text(normal, R.id.tv_price));
		assertEquals("班次号：GS0700", text(normal, R.id.tv_coachnum));
		assertEquals("线粉立减5元", text(normal, R.id.tv_voucher));
		assertEquals(View.GONE, normal.findViewById(R.id.tv_remainder).getVisibility());

		// Row 1 is the offer already sold out, and picking it only shows a toast.
		click(a, 1);
		assertEquals("已被抢光，下次早点来", Screens.toast());
		// Row 6 (19:30) is sold out: it can be selected, but enter only toasts and the screen
		// stays open.
		click(a, 6);
		assertEquals("该班次已售罄", text(a.getWindow().getDecorView(), R.id.tv_canbuy));
		a.findViewById(R.id.btn_enter).performClick();
		assertEquals("该班次已售罄", Screens.toast());
		assertTrue(!a.isFinishing());

		// Row 2 (07:00) is a regular coach; the member button shows, and enter finishes with
		// RESULT_OK and the holder carrying its coach id.
		click(a, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_xianquan).getVisibility());
		assertEquals("成为线粉", ((TextView) a.findViewById(R.id.btn_xianquan)).getText().toString());
		a.findViewById(R.id.btn_enter).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		OrderFillActivity.OrderHolder chosen = (OrderFillActivity.OrderHolder) shadowOf(a).getResultIntent()
				.getSerializableExtra("object");
		// Coach ids join the route id, the day as yyyyMMdd and the departure hhmm; Locale.ROOT
		// keeps the digits ASCII whatever the default locale.
		String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(daysAhead(1));
		assertEquals("r1-" + day + "0700@Coach@r1-" + day + "0700", chosen.coachId);
		// The chosen coach is read back from the local data source, which shows its full price was
		// kept there.
		assertEquals(75.0, ((Coach) ((BuyApplication) a.getApplication()).getDataSource().getObject(chosen.coachId))
				.getFullPrice(), 0);
	}

	/**
	 * 换日子：日历选的日子重新加载；没有班次的日子推荐最近有班次的日子（芳村—拱北只在周五到周日发车）。
	 */
	@Test
	public void anotherDate() throws Exception {
		CoachActivity a = open(holder(R1, daysAhead(1)));
		Screens.waitFor(() -> coaches(a).getCount() == 7);
		// The calendar is opened first, as a user pick would, before onCalendarClick is called
		// directly.
		a.findViewById(R.id.v_headRight).performClick();
		Date other = daysAhead(2);
		a.onCalendarClick(other, "后天", 0, null);
		// Waiting on the first coach's day of month keeps the seven coaches of the old day from
		// ending the wait.
		Screens.waitFor(() -> coaches(a).getCount() == 7
				&& ((Coach) coaches(a).getItem(0)).getDepartTime().getDate() == other.getDate());

		Calendar monday = Calendar.getInstance();
		// Advances at least one day, so a run on a Monday gets next Monday, never today.
		do {
			monday.add(Calendar.DAY_OF_MONTH, 1);
		} while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
		CoachActivity b = open(holder("r5,GisPortStation-3,GisPortStation-8,芳村客运站→拱北汽车站", monday.getTime()));
		// With no coaches that day the screen offers the nearest day with coaches in a dialog, and
		// confirming loads that day.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, coaches(b).getCount());
		Screens.confirmDialog();
		assertEquals(Arrays.asList("09:00", "15:00"), times(b));
		Calendar shown = Calendar.getInstance();
		shown.setTime(((Coach) coaches(b).getItem(0)).getDepartTime());
		int day = shown.get(Calendar.DAY_OF_WEEK);
		assertTrue(shown.getTime().toString(), day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY);
		// The title then shows the suggested day as yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(shown.getTime()),
				((TextView) b.findViewById(R.id.tvHeaderTitle)).getText().toString());

		// 下个月的同一号是另一天
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.setTime(other);
		nextMonth.add(Calendar.MONTH, 1);
		a.findViewById(R.id.v_headRight).performClick();
		a.onCalendarClick(nextMonth.getTime(), "下月", 0, null);
		// The title shows the label passed to onCalendarClick, not a formatted date.
		assertEquals("下月", ((TextView) a.findViewById(R.id.tvHeaderTitle)).getText().toString());
	}

	/**
	 * 调用失败时提示可以下拉重新加载。
	 */
	@Test
	public void failedLoad() throws Exception {
		// Closing the server before opening makes the first load fail.
		m_Server.close();
		CoachActivity a = open(holder(R1, daysAhead(1)));
		// The failure hint goes into the pull-to-refresh list's message view.
		TextView msg = ((com.norsato.ui.app.RefreshListView) a.findViewById(R.id.refreshable_view)).getMsgView();
		Screens.waitFor(() -> msg.getText().toString().startsWith("班次信息加载失败了"));
		assertEquals(0, coaches(a).getCount());
	}
}
