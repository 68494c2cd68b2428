/*
 * Runs the push service against a Server started for each test. Each test logs in, starts the
 * service through Robolectric, causes server-side events and then polls until the app has stored,
 * notified and broadcast them. setUp starts the server and prepares the host before it fetches the
 * application's DataSource. tearDown destroys the service, when one was built, before it closes
 * the server. Progress is seen only through shared side effects: the running count of
 * recive_allmsg broadcasts, the share_value preferences, the SNS system message list and the
 * NotificationManager shadow.
 */
package com.norsato.chezhang.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ui.MineActivity;
import com.norsato.server.PromoHandlers;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * 推送服务：登录后启动，先取关注的线圈，再长轮询服务端替身；服务端在事情发生时排下消息
 * （反馈的回复、运营方的系统通知），服务存成系统消息、发通知并广播给界面；退出登录时停下。
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	Server m_Server;
	Application m_App;
	DataSource m_DataSource;
	/**
	 * Stays null until a test builds the service, so tearDown skips destroy in tests that never
	 * start it.
	 */
	ServiceController<PushService> m_Push;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		StartApp.prepareHost();
		m_App = RuntimeEnvironment.getApplication();
		m_DataSource = ((BuyApplication) m_App).getDataSource();
	}

	@After
	public void tearDown() {
		if (m_Push != null) {
			m_Push.destroy();
		}
		m_Server.close();
	}

	/**
	 * 关注的线圈记为cared_group_list并广播；反馈之后客服的回复、然后运营方的通知先后到来，
	 * 存为未读的系统消息（通知指向它的网页），发通知（新的代替旧的），每次轮询后广播recive_allmsg。
	 */
	@Test
	public void storesAndAnnouncesMessages() throws Exception {
		// Adds the fixture row while holding the store's monitor, the same lock the tests take
		// whenever they touch server tables.
		synchronized (m_Server.getStore()) {
			m_Server.getStore().table("fans").add(new JSONObject().put("account", "13912340001").put("group", "g1"));
		}
		SystemService system = m_DataSource.getService(SystemService.class);
		assertTrue(system.login("13912340001", "pass1234", "1", null));
		// Builds the service from an explicit intent, then runs onCreate and onStartCommand with
		// flags 0 and start id 1.
		m_Push = Robolectric.buildService(PushService.class, new Intent(m_App, PushService.class)).create().startCommand(0, 1);
		// The first recive_allmsg broadcast marks the end of the first poll; the followed-group
		// list must already be saved by then.
		waitFor(() -> broadcasts("recive_allmsg") == 1);
		// Each followed group is stored as its persistence id plus a semicolon, so the one fan row
		// for g1 gives exactly g1@RouteGroup@g1 followed by a semicolon.
		assertEquals("g1@RouteGroup@g1;", m_App.getSharedPreferences("share_value", Context.MODE_PRIVATE)
				.getString("cared_group_list", null));

		assertTrue(system.feedBack("希望增加广州到珠海的夜班车"));
		SnsService sns = m_DataSource.getService(SnsService.class);
		waitFor(() -> sns.listSystemMessages().size() == 1);
		SystemMessage reply = sns.listSystemMessages().get(0);
		assertEquals("反馈回复~", reply.getTitle());
		assertTrue(reply.getReference().contains("希望增加广州到珠海的夜班车"));
		assertTrue(reply.isType(PushMessage.TYPE_FEEDBACK_RELPY.id));
		NotificationManager nm = (NotificationManager) m_App.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the notification and the second broadcast together, so the test does not
		// depend on which of the two the service posts first.
		waitFor(() -> shadowOf(nm).size() == 1 && broadcasts("recive_allmsg") == 2);

		PromoHandlers.notice(m_Server, "清明假期加开班次", "4月4日至6日广深线每半小时一班。");
		waitFor(() -> sns.listSystemMessages().size() == 2);
		List<SystemMessage> messages = sns.listSystemMessages();
		// The test does not rely on the order of the two messages in the list, so it picks the
		// notice by its group-message type.
		SystemMessage notice = messages.get(0).isType(PushMessage.TYPE_GROUP_MESSAGE.id) ? messages.get(0) : messages.get(1);
		assertEquals("清明假期加开班次", notice.getTitle());
		assertTrue(notice.isHttpLink());
		assertTrue(notice.getReference().endsWith("/tips/notice-1.html"));
		assertFalse(notice.hasRead());
		// Neither the reply nor the notice has been read, which gives an unread count of 2.
		assertEquals(2, sns.ureadSystemMsgCount());
		waitFor(() -> broadcasts("recive_allmsg") == 3);
		// 新的通知代替前一条
		assertEquals(1, shadowOf(nm).size());
		assertTrue(shadowOf(nm).getNotification(PushService.NOTIFY_DEFAULT_ID) != null);
	}

	/**
	 * 在“我的”退出登录时停掉推送服务。
	 */
	@Test
	public void logoutStopsTheService() throws Exception {
		assertTrue(m_DataSource.getService(SystemService.class).login("13912340001", "pass1234", "1", null));
		Activity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
		assertEquals(PushService.class.getName(), shadowOf(m_App).getNextStoppedService().getComponent().getClassName());
		assertTrue(m_DataSource.getService(SystemService.class).getCurrentUser() == null);
	}

	/**
	 * Counts every broadcast with this action since the test began. The shadow keeps them all, so
	 * counts only grow and callers wait for running totals such as 1, 2, then 3.
	 */
	int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(m_App).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	/** 运行主线程的消息，直到条件成立（最多10秒） */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Each round first runs main-looper work for 50 ms of looper time and checks the
		// condition, then sleeps 50 ms of real time so background threads can progress. A
		// condition that already holds returns without any sleep.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		// Reached only after 200 rounds in which the condition never held.
		throw new AssertionError("等待超时");
	}
}
