/*
 * Tests RouteResultActivity against the Server started in setUp. search builds the screen for a
 * start, a destination and tomorrow's date, and returns the controller so the lifecycle can be
 * driven. routes and row read the list's coach groups without its header. The tests cover: online
 * groups and what their rows open; phone booking and the record prompt after the call; a return
 * leg that can only be booked by phone; an empty Monday that offers a day with coaches; and an
 * empty or failed search.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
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

import com.norsato.chezhang.R;
import com.norsato.chezhang.traffic.CoachGroup;
import com.norsato.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * 线路搜索结果：服务端替身按两地和日期找出的线路组，打开一组的线路、线圈、下单或电话预订后记录。
 */
@RunWith(RobolectricTestRunner.class)
public class RouteResultActivityTest {

	@Before
	public void setUp() throws Exception {
		Server.start();
	}

	static Date tomorrow() {
		// One day ahead of now, which every search here uses as goDate.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	static ActivityController<RouteResultActivity> search(String start, String dest) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RouteResultActivity.class).putExtra("start", start)
				.putExtra("dest", dest).putExtra("goDate", tomorrow());
		// setup runs the lifecycle up to resume, so the search starts at once.
		return Robolectric.buildActivity(RouteResultActivity.class, i).setup();
	}

	static ListAdapter routes(Activity a) {
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lv_route)).getAdapter()).getWrappedAdapter();
	}

	static View row(Activity a, int position) {
		return routes(a).getView(position, null, (ListView) a.findViewById(R.id.lv_route));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void routesBetweenTwoCitiesOpenTheirRoutesGroupAndOrder() throws Exception {
		final RouteResultActivity a = search("广州", "深圳").get();
		waitFor(() -> routes(a).getCount() > 0);
		List<String> subjects = new ArrayList<String>();
		for (int i = 0; i < routes(a).getCount(); i++) {
			subjects.add(((CoachGroup) routes(a).getItem(i)).getSubject());
		}
		// Two coach groups serve this city pair, in this order.
		assertEquals(Arrays.asList("广州汽车客运站→罗湖汽车站", "天河客运站→福田汽车站"), subjects);
		View row = row(a, 0);
		assertEquals("广州汽车客运站→罗湖汽车站", text(row, R.id.tv_route_name));
		assertEquals("07:00-19:30", text(row, R.id.tv_schedule));
		assertEquals("￥75", text(row, R.id.tv_nomal_price));
		assertEquals("线粉立减5元", text(row, R.id.tv_fans_reputation));

		ShadowActivity sa = shadowOf(a);
		row.findViewById(R.id.lo_detail).performClick();
		Intent detail = sa.getNextStartedActivity();
		assertEquals(CoachRoutesActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the group's route ids and its start and destination station
		// ids.
		assertEquals(Arrays.asList("r1@Route@r1"), detail.getStringArrayListExtra("route_ids"));
		assertEquals("GisPortStation-1@StationInRoute@GisPortStation-1", detail.getStringExtra("start_id"));
		assertEquals("GisPortStation-4@StationInRoute@GisPortStation-4", detail.getStringExtra("dest_id"));

		row.findViewById(R.id.lo_group).performClick();
		Intent group = sa.getNextStartedActivity();
		assertEquals(XianquanActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("g1@RouteGroup@g1", group.getStringExtra("object"));

		// 没有登录时先去登录
		row.findViewById(R.id.lo_buy).performClick();
		// Buying needs a login, so with nobody logged in it opens LoginActivity.
		assertEquals(LoginActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void phoneBookingIsRecordedAfterTheCall() throws Exception {
		ActivityController<RouteResultActivity> c = search("广州汽车客运站", "佛山");
		final RouteResultActivity a = c.get();
		waitFor(() -> routes(a).getCount() > 0);
		View row = row(a, 0);
		// This group's schedule is marked as bookable by phone, so buying dials instead of
		// ordering.
		assertEquals("06:30-21:30(流水班)(可电话预订)", text(row, R.id.tv_schedule));
		row.findViewById(R.id.lo_buy).performClick();
		// The dialer is started for a result, so the screen knows when the call returns.
		ShadowActivity.IntentForResult dial = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DIAL, dial.intent.getAction());
		assertEquals("tel:0757-00000104", dial.intent.getDataString());

		shadowOf(a).receiveResult(dial.intent, Activity.RESULT_CANCELED, null);
		// The dialer result comes back as cancelled with no data. The pause and resume cycles come
		// before the record prompt, which confirmDialog accepts.
		c.pause().resume().pause().resume();
		Screens.confirmDialog();
		Intent record = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordOrderActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("广州汽车客运站→佛山汽车站", record.getStringExtra("route"));
	}

	/** 往返：去程选在线购票的广州—罗湖，返程的罗湖—广州只能电话预订时，点购买去拨号 */
	@Test
	public void aReturnRouteBookedByPhoneIsDialled() throws Exception {
		// The third routes row gets sale_type 1, and the finally block puts back 0, so later
		// searches see the seed value.
		JSONObject r3 = Server.start().getStore().table("routes").get(2);
		r3.put("sale_type", 1);
		try {
			Calendar back = Calendar.getInstance();
			back.add(Calendar.DAY_OF_MONTH, 2);
			Intent i = new Intent(RuntimeEnvironment.getApplication(), RouteResultActivity.class).putExtra("start", "广州")
					.putExtra("dest", "深圳").putExtra("goDate", tomorrow()).putExtra("backDate", back.getTime());
			final RouteResultActivity a = Robolectric.buildActivity(RouteResultActivity.class, i).setup().get();
			waitFor(() -> routes(a).getCount() > 0);
			// Buying the outbound group makes the list reload with the return direction, which the
			// wait checks by its first subject.
			row(a, 0).findViewById(R.id.lo_buy).performClick();
			waitFor(() -> routes(a).getCount() > 0
					&& "罗湖汽车站→广州汽车客运站".equals(((CoachGroup) routes(a).getItem(0)).getSubject()));
			row(a, 0).findViewById(R.id.lo_buy).performClick();
			// The return leg's dial is a plain start, not a start for a result as in the
			// phone-booking test.
			Intent dial = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:0755-00000103", dial.getDataString());
		} finally {
			r3.put("sale_type", 0);
		}
	}

	@Test
	public void aDayWithoutCoachesRecommendsADayWithCoaches() throws Exception {
		// 芳村—拱北只在周五到周日发车；查下一个周一
		Calendar monday = Calendar.getInstance();
		// do-while always moves at least one day, so a run on a Monday searches the next Monday,
		// not today.
		do {
			monday.add(Calendar.DAY_OF_MONTH, 1);
		} while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RouteResultActivity.class).putExtra("start", "芳村")
				.putExtra("dest", "珠海").putExtra("goDate", monday.getTime());
		final RouteResultActivity a = Robolectric.buildActivity(RouteResultActivity.class, i).setup().get();
		// The dialog comes up when the chosen day has no coaches, while the list is still empty.
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		assertEquals(0, routes(a).getCount());
		Screens.confirmDialog();
		// Confirming loads the offered day, which has the one 芳村 group.
		assertEquals(Arrays.asList("芳村客运站→拱北汽车站"), Arrays.asList(((CoachGroup) routes(a).getItem(0)).getSubject()));
		// 标题换成推荐的那天：在售期内离周一最近的周五、六或日
		Calendar shown = Calendar.getInstance();
		// The header title is the chosen date in yyyy-MM-dd form; on failure, the assertion
		// message shows the parsed date.
		shown.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(
				((TextView) a.findViewById(R.id.tvHeaderTitle)).getText().toString()));
		int day = shown.get(Calendar.DAY_OF_WEEK);
		assertTrue(shown.getTime().toString(),
				day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY);
	}

	@Test
	public void noRouteAndFailedSearch() throws Exception {
		final RouteResultActivity a = search("佛山", "长沙").get();
		final View empty = a.findViewById(R.id.scroll);
		// No route between these cities shows the empty view, and the list stays empty.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, routes(a).getCount());

		// The running server is closed, so the next request fails.
		Server.start().close();
		final TextView msg = ((com.norsato.ui.app.RefreshListView) a.findViewById(R.id.refreshable_view)).getMsgView();
		// Calling onRefresh directly reloads without a pull gesture, and the failure text shows in
		// the refresh view's message.
		a.onRefresh((ListView) a.findViewById(R.id.lv_route));
		waitFor(() -> msg.getVisibility() == View.VISIBLE && msg.getText().toString().startsWith("数据加载失败"));
		assertTrue(routes(a).isEmpty());
	}
}
