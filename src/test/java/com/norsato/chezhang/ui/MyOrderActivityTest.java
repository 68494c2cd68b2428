/*
 * Checks the my-orders list and the by-type order screen, using the server, store and data source
 * prepared by LoggedInTest. The valid list shows orders the app already holds. The invalid list is
 * fetched from the server when its tab is opened; an order that exists only in the store exercises
 * that path. The by-type screen reads its type from the "object" extra. Without a login it starts
 * the login screen and finishes if that is cancelled.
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
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 我的订单：有效订单（本地的）、无效订单（本地没有时从服务端取），点订单打开订单页；按类型的订单（待坐车、已坐车）；
 * 没登录时先登录，不登录就关闭。
 */
@RunWith(RobolectricTestRunner.class)
public class MyOrderActivityTest extends LoggedInTest {

	/**
	 * Builds a fresh view for the position through the adapter rather than reading an on-screen
	 * child, so it works before layout.
	 */
	static View row(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(position, null, lv);
	}

	/**
	 * Returns 0 while the adapter is not yet set, so waitFor can poll before loading completes.
	 */
	static int count(Activity a, int list) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	/**
	 * 有效订单是刚买的明天的票；服务端上个月关闭的订单在无效订单中；点有效订单打开它的订单页。
	 */
	@Test
	public void validAndInvalidOrders() throws Exception {
		// Buys tomorrow's 07:00 ticket through the app and has it paid on the server, giving one
		// local valid order.
		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		JSONObject chen = new JSONObject().put("name", "陈明").put("mobile", LoginActivityTest.MOBILE).put("id_card",
				"440106198503120023");
		// o9 exists only in the store, so it can appear only through the server fetch. Its state 8
		// is shown as closed, and its coach id fixes the departure at 2024-02-25 07:00.
		m_Store.table("orders").add(new JSONObject().put("id", "o9").put("owner", "u11").put("account", LoginActivityTest.MOBILE)
				.put("number", "2024022000009").put("created", "20240220020000000").put("state", 8).put("total", 75.0)
				.put("amount", 75.0).put("go", new JSONObject().put("coach", "r1-202402250700").put("count", 1)
						.put("passenger", chen).put("insured", new org.json.JSONArray())));

		MyOrderActivity a = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		Screens.waitFor(() -> count(a, R.id.lv_validorder) == 1);
		View valid = row(a, R.id.lv_validorder, 0);
		assertEquals("广州—深圳罗湖", OrderActivityTest.text(valid, R.id.tv_go_coah));
		assertEquals("交易完成", OrderActivityTest.text(valid, R.id.tv_state));
		assertTrue(OrderActivityTest.text(valid, R.id.tv_go_depart_time).endsWith("07:00  单程1张"));

		a.findViewById(R.id.tv_invalidorder).performClick();
		Screens.waitFor(() -> count(a, R.id.lv_invalidorder) == 1);
		View invalid = row(a, R.id.lv_invalidorder, 0);
		assertEquals("关闭", OrderActivityTest.text(invalid, R.id.tv_state));
		assertEquals("2024-02-25 07:00  单程1张", OrderActivityTest.text(invalid, R.id.tv_go_depart_time));

		// The list is switched back to the valid tab before the row is clicked.
		a.findViewById(R.id.tv_validorder).performClick();
		((ListView) a.findViewById(R.id.lv_validorder)).performItemClick(valid, 0, 0);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
		// The order page identifies the order by its remote id in the "object" extra.
		assertEquals(order.getPersistenceId().getRemoteId(), opened.getStringExtra("object"));
	}

	/**
	 * 按类型：“我的”取来订单后，待坐车是明天的票，已坐车是三月的票；没登录时打开登录，不登录就关闭。
	 */
	@Test
	public void ordersByType() throws Exception {
		ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		// updateOrders(true) loads the orders into the current user, which the by-type screen
		// lists from.
		m_DataSource.getService(SystemService.class).getCurrentUser().updateOrders(true);
		Activity waiting = Robolectric.buildActivity(MyOrderWithTypeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyOrderWithTypeActivity.class).putExtra("object", 11)).setup().get();
		assertEquals("待坐车", OrderActivityTest.title(waiting));
		Screens.waitFor(() -> count(waiting, R.id.lv_orders) == 1);
		assertTrue(OrderActivityTest.text(row(waiting, R.id.lv_orders, 0), R.id.tv_go_depart_time).endsWith("07:00  单程1张"));

		Activity done = Robolectric.buildActivity(MyOrderWithTypeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyOrderWithTypeActivity.class).putExtra("object", 12)).setup().get();
		assertEquals("已坐车", OrderActivityTest.title(done));
		Screens.waitFor(() -> count(done, R.id.lv_orders) == 1);
		// The ridden list holds the stored March order, not the one just bought.
		assertEquals("2024-03-10 08:30  单程1张", OrderActivityTest.text(row(done, R.id.lv_orders, 0), R.id.tv_go_depart_time));

		// After logout, the same type makes the screen start LoginActivity instead of listing.
		m_DataSource.getService(SystemService.class).logout();
		MyOrderWithTypeActivity out = Robolectric.buildActivity(MyOrderWithTypeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyOrderWithTypeActivity.class).putExtra("object", 11)).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
		// A cancelled result with request code 1000 makes the screen finish.
		out.onActivityResult(1000, Activity.RESULT_CANCELED, null);
		assertTrue(out.isFinishing());
	}
}
