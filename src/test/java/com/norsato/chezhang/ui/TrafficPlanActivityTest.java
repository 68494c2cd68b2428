/*
 * Checks the screen that lists transit plans from the device position to a fixed station. Each
 * test starts a server, builds the activity for the station id, then reports a location and waits
 * for the plan list. The plans are read through the adapter wrapped inside the list's header
 * adapter, so header and footer rows are never counted. The tests cover order and texts, fares
 * that are not whole yuan, and a location that yields no plans.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.server.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * 交通方案：从设备的位置到车站的公交、地铁方案，快的在前，带票价和用时。
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficPlanActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * The list carries a header or footer, so its adapter is a HeaderViewListAdapter; unwrapping
	 * it leaves only the plan rows.
	 */
	static ListAdapter plans(TrafficPlanActivity a) {
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lv_plans)).getAdapter()).getWrappedAdapter();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 打开到广州汽车客运站的方案，设备在定位中报告位置 */
	static TrafficPlanActivity open(double lon, double lat) {
		// The activity is fully set up first and the position is reported afterwards, matching a
		// device that finds its location while the screen is already open.
		TrafficPlanActivity a = Robolectric.buildActivity(TrafficPlanActivity.class, new Intent().putExtra("object", "GisPortStation-1"))
				.setup().get();
		Screens.locateAt(lon, lat);
		return a;
	}

	@Test
	public void plansFromHereToTheStation() throws Exception {
		// 天河公园
		final TrafficPlanActivity a = open(113.370, 23.130);
		// Plans arrive asynchronously after the location is reported, so the test waits before
		// counting.
		waitFor(() -> plans(a).getCount() > 0);
		ListView lv = (ListView) a.findViewById(R.id.lv_plans);
		assertEquals(2, plans(a).getCount());
		// Rows are built straight from the wrapped adapter; index 0 is the faster metro plan and
		// index 1 is the bus plan.
		View metro = plans(a).getView(0, null, lv), bus = plans(a).getView(1, null, lv);
		assertEquals("方案1 地铁5号线", text(metro, R.id.tv_title));
		assertEquals("4元", text(metro, R.id.tv_fee));
		assertEquals("步行约390米到科韵路，乘地铁5号线（往广州火车站方向）坐5站到广州火车站，步行约120米到广州汽车客运站",
				text(metro, R.id.tv_content));
		assertEquals("方案2 B1路", text(bus, R.id.tv_title));
		assertEquals("2元", text(bus, R.id.tv_fee));
		// With plans present the footer shows and the no-data text stays hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_footer).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tv_nodata).getVisibility());
	}

	@Test
	public void faresKeepTheirJiao() throws Exception {
		// Holding the store's monitor keeps the fare rewrite from interleaving with other code
		// that synchronizes on the same store.
		synchronized (m_Server.getStore()) {
			for (JSONObject line : m_Server.getStore().table("lines")) {
				// A fare of 350 is expected to display as 3.5元, so the conversion keeps the
				// fractional part instead of rounding; compare the 4元 in the previous test.
				line.put("fare", 350);
			}
		}
		// 珠江新城站旁（方案的编号和上面的不同，不会取到应用里已有的方案）
		final TrafficPlanActivity a = open(113.3292, 23.1202);
		waitFor(() -> plans(a).getCount() > 0);
		View first = plans(a).getView(0, null, (ListView) a.findViewById(R.id.lv_plans));
		assertEquals("方案1 地铁5号线", text(first, R.id.tv_title));
		assertEquals("3.5元", text(first, R.id.tv_fee));
	}

	@Test
	public void noPlanFromAnotherCity() throws Exception {
		// 深圳市民中心
		final TrafficPlanActivity a = open(114.059, 22.544);
		// No plan is expected, so the test waits for the latest dialog to have closed instead of
		// waiting for rows.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, plans(a).getCount());
		// An empty result switches the no-data text on.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_nodata).getVisibility());
	}
}
