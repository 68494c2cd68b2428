/*
 * Tests RouteCreateActivity against the GroupScreens store. submit fills start, destination and
 * price and presses the header's right button. A route that already has a group is rejected, and
 * the screen stays open. A new route closes the screen and adds a row to the recommends table.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.norsato.chezhang.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 推荐线路：服务端收下没有线圈的线路；已有线圈的线路回答已有，界面不关。
 */
@RunWith(RobolectricTestRunner.class)
public class RouteCreateActivityTest extends GroupScreens {

	static void type(RouteCreateActivity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void submit(RouteCreateActivity a, String start, String dest, String price) {
		type(a, R.id.ed_start, start);
		type(a, R.id.ed_dest, dest);
		type(a, R.id.ed_price, price);
		a.findViewById(R.id.v_headRight).performClick();
	}

	@Test
	public void recommendARouteWithoutGroup() throws Exception {
		login();
		final RouteCreateActivity a = open(RouteCreateActivity.class, intent(RouteCreateActivity.class));
		submit(a, "广州", "深圳", "80");
		// The null check keeps the wait polling until a toast has been shown at all.
		waitFor(() -> ShadowToast.getLatestToast() != null && "已经有这条线路的线圈了：广州-深圳".equals(Screens.toast()));
		assertFalse(a.isFinishing());

		submit(a, "广州", "拉萨", "300");
		waitFor(a::isFinishing);
		assertEquals("线路推荐成功", Screens.toast());
		// The recommendation is stored with the account, the destination and the price as a
		// number.
		JSONObject r = m_Store.table("recommends").get(0);
		assertEquals(LoginActivityTest.MOBILE, r.getString("account"));
		assertEquals("拉萨", r.getString("dest"));
		assertEquals(300, r.getDouble("price"), 0);
	}
}
