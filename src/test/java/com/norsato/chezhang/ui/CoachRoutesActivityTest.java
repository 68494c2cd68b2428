/*
 * Checks the boarding and alighting page reached from route search. detailOfFirstGroup runs a
 * search, taps the first group's detail link and returns the started intent; each test builds
 * CoachRoutesActivity from it. The page shows transit guides to the boarding station and on from
 * the alighting station, lists stations and routes, opens route detail, and joins a route's group.
 * isFan reads the server's fans table directly to confirm the join, and a server failure keeps the
 * page content hidden.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.server.Server;
import com.norsato.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 上下车站：从线路搜索结果打开的一组线路，带去上车站和下车后的交通指引；打开线路详情，加入线路的线圈。
 */
@RunWith(RobolectricTestRunner.class)
public class CoachRoutesActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** @return 搜索结果第一组的“上下车站”打开的界面 */
	static Intent detailOfFirstGroup(String start, String dest) throws Exception {
		final RouteResultActivity result = RouteResultActivityTest.search(start, dest).get();
		// The search results load asynchronously, so the list is awaited before row 0 is tapped.
		waitFor(() -> RouteResultActivityTest.routes(result).getCount() > 0);
		RouteResultActivityTest.row(result, 0).findViewById(R.id.lo_detail).performClick();
		return shadowOf(result).getNextStartedActivity();
	}

	static ListAdapter routes(CoachRoutesActivity a) {
		return ((ListView) a.findViewById(R.id.lv_routes)).getAdapter();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void routesWithGuidesOpenDetailAndJoinGroup() throws Exception {
		final CoachRoutesActivity a = Robolectric.buildActivity(CoachRoutesActivity.class, detailOfFirstGroup("天河公园", "深圳北站"))
				.setup().get();
		// routes(a) is null until the adapter is attached, so it is checked for null before its
		// count is read.
		waitFor(() -> routes(a) != null && routes(a).getCount() > 0);
		// 天河公园到广州汽车客运站：地铁5号线比B1路快；罗湖到深圳北站要换乘
		assertEquals("从天河公园出发，步行约390米到科韵路，乘地铁5号线（往广州火车站方向）坐5站到广州火车站，步行约120米到广州汽车客运站",
				text(a.findViewById(R.id.lo_get_on), R.id.tv_plan_get_on));
		// The get-off guide is checked by substring, with the full text as the failure message.
		assertTrue(text(a.findViewById(R.id.lo_get_off), R.id.tv_plan_get_off),
				text(a.findViewById(R.id.lo_get_off), R.id.tv_plan_get_off).contains("乘地铁1号线（往车公庙方向）坐3站到会展中心，步行约80米到会展中心，换乘地铁4号线（往深圳北站方向）坐3站到深圳北站"));
		// Stations are read as child views of their containers, not through an adapter.
		View start = ((ViewGroup) a.findViewById(R.id.lv_start_stations)).getChildAt(0);
		assertEquals("广州汽车客运站", text(start, R.id.tv_st_stationname));
		assertEquals("地址：广州市环市西路1号", text(start, R.id.tv_st_address));
		assertEquals("罗湖汽车站", text(((ViewGroup) a.findViewById(R.id.lv_dest_stations)).getChildAt(0), R.id.tv_st_stationname));

		assertEquals(1, routes(a).getCount());
		View row = routes(a).getView(0, null, (ListView) a.findViewById(R.id.lv_routes));
		assertEquals("广州—深圳罗湖", text(row, R.id.tv_route_name));
		row.findViewById(R.id.lo_detail).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Route detail receives the route id in id@Route@id form.
		assertEquals("r1@Route@r1", detail.getStringExtra("object"));

		// 没登录时加入线圈被服务端拒绝；登录后成为线粉，打开线圈
		row.findViewById(R.id.lo_group).performClick();
		// The refusal is shown as a toast after the server replies, so it is awaited.
		waitFor(() -> "请先登录".equals(LoginActivityTest.toastText()));
		BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
		// Login goes straight through SystemService, and the same row view is clicked again
		// afterwards.
		assertTrue(app.getDataSource().getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
		row.findViewById(R.id.lo_group).performClick();
		// peekNextStartedActivity only waits for the intent to appear; getNextStartedActivity then
		// takes it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent group = shadowOf(a).getNextStartedActivity();
		assertEquals(XianquanActivity.class.getName(), group.getComponent().getClassName());
		assertTrue(group.getBooleanExtra("ask_att", false));
		// The join is confirmed on the server side, in the fans table, for group g1.
		assertTrue(isFan(m_Server.getStore(), LoginActivityTest.MOBILE, "g1"));
	}

	static boolean isFan(Store store, String account, String group) {
		// The table is read while holding the store's monitor, so any code that changes it under
		// the same lock cannot run during the scan.
		synchronized (store) {
			for (JSONObject f : store.table("fans")) {
				// A row counts only if both account and group match; the first such row returns
				// true.
				if (account.equals(f.optString("account")) && group.equals(f.optString("group"))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void failedGuideKeepsThePageHidden() throws Exception {
		// The intent is taken while the server is still up; closing the server afterwards makes
		// only the page's own guide load fail.
		Intent i = detailOfFirstGroup("广州", "深圳");
		m_Server.close();
		final CoachRoutesActivity a = Robolectric.buildActivity(CoachRoutesActivity.class, i).setup().get();
		waitFor(() -> LoginActivityTest.toastText() != null);
		// After the failure toast, the page's scroll view stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.scroll).getVisibility());
	}
}
