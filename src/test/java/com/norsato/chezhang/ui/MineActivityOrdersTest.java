/*
 * Checks that the order bar on the mine screen counts the logged-in user's orders by state. It
 * also checks that tapping the awaiting-comment entry opens a list holding that one order. Each
 * test starts a Server, prepares the host and logs in through SystemService before any activity is
 * built, and tearDown closes the Server afterwards.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * “我的”的订单栏：登录后从服务端取来用户的有效订单（种子中u11三月已乘坐的订单），按状态计数。
 */
@RunWith(RobolectricTestRunner.class)
public class MineActivityOrdersTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		StartApp.prepareHost();
		BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
		// The assertion stops the test in setup if login fails, so the count checks never run
		// without a user.
		assertTrue(app.getDataSource().getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	@Test
	public void orderBarCountsTheUsersOrders() throws Exception {
		Activity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		// The counts arrive asynchronously. The test waits for the first expected count and then
		// reads the other three at once, so all four must be filled in the same pass.
		Screens.waitFor(() -> "1".equals(LoginActivityTest.text(mine, R.id.tv_tips_geton)));
		assertEquals("0", LoginActivityTest.text(mine, R.id.tv_tips_waitting));
		assertEquals("0", LoginActivityTest.text(mine, R.id.tv_tips_wait_geton));
		assertEquals("1", LoginActivityTest.text(mine, R.id.tv_tips_wait_comment));

		// 待评价列出这张订单
		mine.findViewById(R.id.btn_tips_wait_comment).performClick();
		Intent next = Shadows.shadowOf(mine).getNextStartedActivity();
		assertEquals(MyOrderWithTypeActivity.class.getName(), next.getComponent().getClassName());
		MyOrderWithTypeActivity list = Robolectric.buildActivity(MyOrderWithTypeActivity.class, next).setup().get();
		// The list loads its orders asynchronously, so the test waits until it holds exactly the
		// one order counted above.
		Screens.waitFor(() -> list.orders != null && list.orders.size() == 1);
	}
}
