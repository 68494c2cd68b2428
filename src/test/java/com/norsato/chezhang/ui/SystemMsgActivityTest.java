/*
 * Drives the system message list and detail screens against a started server. setUp logs in, sends
 * a feedback, has the server post a notice, then polls the push messages and stores each one as a
 * system message, so every test starts with two unread entries. The test opens the list, which
 * marks both entries read. It taps rows through the activity's own touch handler to start the
 * detail screen, and deletes by clicking the row's delete view directly. The server started in
 * setUp is closed in tearDown.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.chezhang.system.SystemService;
import com.norsato.server.PromoHandlers;
import com.norsato.server.Server;
import com.norsato.server.StartApp;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 系统消息：推送存下的消息（如推送服务做的那样取来存下：客服对反馈的回复、运营方的通知），
 * 列出时标为已读，点开时标为打开过，左滑出的删除键删去。
 */
@RunWith(RobolectricTestRunner.class)
public class SystemMsgActivityTest {
	Server m_Server;
	DataSource m_DataSource;
	SnsService m_Sns;

	@Before
	public void setUp() throws Exception {
		// The notice step below is posted through this instance, so it must exist before it.
		m_Server = Server.start();
		StartApp.prepareHost();
		m_DataSource = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		m_Sns = m_DataSource.getService(SnsService.class);
		SystemService system = m_DataSource.getService(SystemService.class);
		assertTrue(system.login(LoginActivityTest.MOBILE, "pass1234", "1", null));
		assertTrue(system.feedBack("希望增加广州到珠海的夜班车"));
		PromoHandlers.notice(m_Server, "清明假期加开班次", "4月4日至6日广深线每半小时一班。");
		// Each polled push message is turned into a stored system message by hand, as the push
		// service would do; without this loop the list would start empty and the count below would
		// not be 2.
		for (PushMessage p : m_Sns.poll()) {
			m_Sns.pushMsgToSystemMsg(p);
		}
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * 列表新的在前（通知、回复），打开列表后都已读；点通知打开详情，在网页中显示通知的网页；
	 * 回复的详情显示回复的文字；删除回复后本地只剩通知。
	 */
	@Test
	public void listOpenAndDelete() throws Exception {
		// Two unread entries: the feedback reply and the notice stored in setUp.
		assertEquals(2, m_Sns.ureadSystemMsgCount());
		SystemMsgActivity list = MyCouponActivityTest.open(SystemMsgActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.lv_systemmsg);
		// The list fills asynchronously, so the test waits until both rows are laid out before
		// reading them.
		Screens.waitFor(() -> lv.getChildCount() == 2);
		// Showing the list marks every message read, dropping the count from 2 to 0.
		assertEquals(0, m_Sns.ureadSystemMsgCount());
		// Row 0 is the notice because the list puts newer messages first and the notice was posted
		// after the feedback.
		View notice = lv.getChildAt(0);
		assertEquals("清明假期加开班次", MyCouponActivityTest.text(notice, R.id.tv_sysmsg_title));

		// Tapping the row records it as opened before the detail activity starts, which the lookup
		// by the intent's object id confirms.
		tap(list, notice.findViewById(R.id.v_item));
		Intent detail = shadowOf(list).getNextStartedActivity();
		SystemMessage opened = (SystemMessage) m_DataSource.getPersister(SystemMessage.class).get(detail.getStringExtra("object"));
		assertTrue(opened.isOpened());
		SystemMsgDetailActivity page = MyCouponActivityTest.open(SystemMsgDetailActivity.class, detail);
		WebView web = (WebView) page.findViewById(R.id.web_view);
		// A notice carries a web reference: its detail page loads that reference into the WebView
		// and hides the scrolling text view.
		Screens.waitFor(() -> opened.getReference().equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(View.GONE, page.findViewById(R.id.scrl_main_view).getVisibility());

		View reply = lv.getChildAt(1);
		tap(list, reply.findViewById(R.id.v_item));
		// The reply's detail page is driven from the next started intent and shows the feedback
		// text instead of a web page.
		page = MyCouponActivityTest.open(SystemMsgDetailActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("反馈回复~", LoginActivityTest.text(page, R.id.tv_sysmsgdetail_title));
		assertTrue(LoginActivityTest.text(page, R.id.tv_sysmsgdetail_content).contains("希望增加广州到珠海的夜班车"));

		// Clicking the row's delete view directly skips the left swipe that would normally reveal
		// it.
		reply.findViewById(R.id.tv_delete).performClick();
		Screens.waitFor(() -> lv.getAdapter().getCount() == 1);
		// The deletion is also kept locally: only the notice remains, and it is not of the
		// feedback reply type.
		assertEquals(1, m_Sns.listSystemMessages().size());
		assertFalse(m_Sns.listSystemMessages().get(0).isType(PushMessage.TYPE_FEEDBACK_RELPY.id));
	}

	/** 在行上轻点一下（按下、原处抬起） */
	static void tap(SystemMsgActivity list, View item) {
		// Both events share one down time and the same coordinates, with the up 50 ms later, so
		// the pair reads as a tap at one spot rather than a drag.
		long t = SystemClock.uptimeMillis();
		list.onTouch(item, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouch(item, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
