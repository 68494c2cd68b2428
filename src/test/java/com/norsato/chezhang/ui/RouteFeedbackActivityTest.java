/*
 * Tests RouteFeedbackActivity with a real Server started and closed around each test. open turns
 * route r1 into a local id through RouteDetailActivityTest.routeOfCoachGroup and builds the screen
 * from it. When the user is logged in, text that is too short shows a toast, and real text is
 * stored in route_feedbacks. When nobody is logged in, the screen starts LoginActivity as soon as
 * it opens.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
 * 线路信息反馈：登录的用户对线路详情打开的线路写的反馈存到服务端；太短的不发；没登录时先去登录。
 */
@RunWith(RobolectricTestRunner.class)
public class RouteFeedbackActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	static RouteFeedbackActivity open() {
		// Null start and destination stations are passed on to routesOfCoachGroup.
		Intent i = new Intent().putExtra("object", RouteDetailActivityTest.routeOfCoachGroup("r1@Route@r1", null, null));
		return Robolectric.buildActivity(RouteFeedbackActivity.class, i).setup().get();
	}

	@Test
	public void feedbackIsStoredForTheRoute() throws Exception {
		assertTrue(((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource().getService(SystemService.class)
				.login(LoginActivityTest.MOBILE, "pass1234", "1", null));
		final RouteFeedbackActivity a = open();
		// Whitespace-padded short text is refused with no_content_tips, and nothing is sent.
		LoginActivityTest.type(a, R.id.ed_fdb_content, "  站点 ");
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals(a.getString(R.string.no_content_tips), LoginActivityTest.toastText());

		LoginActivityTest.type(a, R.id.ed_fdb_content, "虎门已经不停了，请更新途经站");
		a.findViewById(R.id.v_headRight).performClick();
		// The screen finishes only after the server has stored the feedback.
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.fb_success_tips), LoginActivityTest.toastText());
		Store store = m_Server.getStore();
		// The store is read under its own lock, as the other tests do.
		synchronized (store) {
			JSONObject f = store.table("route_feedbacks").get(0);
			assertEquals("r1", f.getString("route"));
			// The feedback row records the logged-in account's user id, u11.
			assertEquals("u11", f.getString("user"));
			assertEquals("虎门已经不停了，请更新途经站", f.getString("content"));
		}
	}

	@Test
	public void withoutLoginGoesToLogin() {
		RouteFeedbackActivity a = open();
		// Without a login, setup alone starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
