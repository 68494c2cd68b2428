/*
 * Starts the Server and host before each test and closes the Server after, taking the DataSource
 * from the application so a login here is the one the screens see. One test logs in, sees a
 * three-character feedback refused, then sends a longer one and reads the feedback row and the
 * queued reply push from the store. The other makes the system user current, sees the login screen
 * started for a result, cancels it and expects the feedback screen to close.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.UserService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 意见反馈：登录的用户写下不少于5个字的反馈，服务端记下，并给反馈者排一条客服的回复（推送服务取走）。
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	Server m_Server;
	Store m_Store;
	DataSource m_DataSource;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		StartApp.prepareHost();
		// The application's own DataSource, so services used here share state with the activities.
		m_DataSource = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * 太短的反馈不提交；提交后页面关闭，服务端有这条反馈和给u11的回复。
	 */
	@Test
	public void sendsFeedback() throws Exception {
		assertTrue(m_DataSource.getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
		FeedbackActivity feedback = MyCouponActivityTest.open(FeedbackActivity.class, null);
		// Three characters, under the five the screen requires, so nothing is sent and the screen
		// stays open.
		LoginActivityTest.type(feedback, R.id.et_content, "太慢了");
		feedback.findViewById(R.id.v_headRight).performClick();
		assertEquals("请输入不少于5个字的反馈信息！", Screens.toast());
		assertFalse(feedback.isFinishing());

		LoginActivityTest.type(feedback, R.id.et_content, "希望增加广州到珠海的夜班车");
		feedback.findViewById(R.id.v_headRight).performClick();
		// Sending finishes after the click returns; wait for the screen to close before reading
		// the store.
		Screens.waitFor(feedback::isFinishing);
		assertEquals("您的反馈我们已收到~", Screens.toast());
		// Reads the first rows of both tables under the store's monitor, so they must hold no rows
		// from before this test.
		synchronized (m_Store) {
			JSONObject f = m_Store.table("feedbacks").get(0);
			assertEquals(LoginActivityTest.MOBILE, f.getString("account"));
			assertEquals("希望增加广州到珠海的夜班车", f.getString("content"));
			JSONObject reply = m_Store.table("pushes").get(0);
			assertEquals("u11", reply.getString("to"));
			assertEquals("feedbackrelpy", reply.getString("subject"));
			assertTrue(reply.getString("content").contains("希望增加广州到珠海的夜班车"));
		}
	}

	/**
	 * 未登录时先去登录，不登录就关闭。
	 */
	@Test
	public void needsLogin() {
		// Making the system user current leaves no one logged in, so the screen asks for a login.
		m_DataSource.getService(SystemService.class).initUser(m_DataSource.getService(UserService.class).getSystemUser());
		Activity feedback = MyCouponActivityTest.open(FeedbackActivity.class, null);
		// Started for a result, so the cancel below reaches the feedback screen.
		Intent login = shadowOf(feedback).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Cancelling the login finishes the feedback screen instead of leaving it open.
		shadowOf(feedback).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(feedback.isFinishing());
	}
}
