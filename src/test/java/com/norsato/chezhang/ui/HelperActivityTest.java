/*
 * Drives the helper chat screen against the test server. Messages typed through send go to the
 * server, and the server queues a reply in its pushes table. pushed then plays the push service:
 * it polls those pushes, stores each one in the local consult talk, and broadcasts so the open
 * screen adds the row. talks and their read rows through the wrapped adapter, because the list
 * carries header views. Logged-in tests must call login() before opening the screen.
 */
package com.norsato.chezhang.ui;

import static com.norsato.chezhang.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.company.CompanyService;
import com.norsato.chezhang.sns.message.PushMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 坐车助手：向小圈咨询，客服的答复经轮询推来后显示；问到自己的订单时答复订单的状态，点它打开订单；
 * 输入“订单”在本地打开我的订单；空的时发送键打开功能面板；@车队后向车队咨询；没登录时先登录。
 */
@RunWith(RobolectricTestRunner.class)
public class HelperActivityTest extends GroupScreens {

	static ListAdapter talks(Activity a) {
		// The list has header views, so rows are read from the wrapped adapter; index 0 there is
		// the first chat message, not a header.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.lv_chat)).getAdapter()).getWrappedAdapter();
	}

	static View talk(Activity a, int i) {
		return talks(a).getView(i, null, (ListView) a.findViewById(R.id.lv_chat));
	}

	static String their(Activity a, int i) {
		return ((TextView) talk(a, i).findViewById(R.id.tv_theirmsg)).getText().toString();
	}

	static void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.ed_msg)).setText(text);
		a.findViewById(R.id.btn_send).performClick();
	}

	/** 如推送服务：取来推送，存为咨询的答复，告诉开着的助手页 */
	void pushed() {
		// Consult replies go to pushMsgToConsultTalk; every other push type is stored as an order
		// message.
		for (PushMessage p : sns().poll()) {
			if (p.isMessageType(PushMessage.TYPE_CONSULT_RELP)) {
				sns().pushMsgToConsultTalk(p);
			} else {
				sns().pushOrderMsgToConsultTalk(p);
			}
			// The "helper_item" broadcast carries the ordinal of the stored message. Without it
			// the open helper screen would not add the reply, and the count checks below would
			// time out.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("helper_item").putExtra("object_id",
					p.getPersistenceId().getOrdinal()));
		}
	}

	@Test
	public void askTheAssistantAndLookUpAnOrder() throws Exception {
		login();
		final HelperActivity a = open(HelperActivity.class, intent(HelperActivity.class));
		// After opening, the welcome message is the only row.
		waitFor(() -> talks(a).getCount() == 1);
		assertTrue(their(a, 0).startsWith("你好，我是你的坐车助手小圈"));
		assertEquals("@小圈", text(a, R.id.btn_at));
		// 没有文字时发送键打开功能面板
		send(a, "");
		assertEquals(View.VISIBLE, a.findViewById(R.id.v_fn).getVisibility());

		send(a, "行李能带多大的箱子？");
		assertEquals("@小圈 行李能带多大的箱子？", ((TextView) talk(a, 1).findViewById(R.id.tv_mymsg)).getText().toString());
		// Waits until the server has queued the reply before polling, so pushed finds something to
		// deliver.
		waitFor(() -> m_Store.table("pushes").size() == 1);
		JSONObject asked = m_Store.table("consult_talks").get(0);
		assertEquals("u11 行李能带多大的箱子？", asked.getString("user") + " " + asked.getString("content"));
		pushed();
		// Three rows are expected: the welcome, the user's own question, and the reply.
		waitFor(() -> talks(a).getCount() == 3);
		assertEquals("每位乘客可以免费携带一件随身行李，大件行李请放在车底行李舱。", their(a, 2));
		assertEquals("小圈", ((TextView) talk(a, 2).findViewById(R.id.tv_their_name)).getText().toString());

		send(a, "我的订单2024030500001出票了吗");
		waitFor(() -> m_Store.table("pushes").size() == 1);
		pushed();
		waitFor(() -> talks(a).getCount() == 5);
		assertEquals("订单2024030500001：交易完成，点击查看订单详情", their(a, 4));
		talk(a, 4).findViewById(R.id.tv_theirmsg).performClick();
		Intent order = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), className(order));
		assertEquals("o1", order.getStringExtra("object"));

		// “订单”在本地打开我的订单，不问服务端
		send(a, "订单");
		assertEquals(MyOrderActivity.class.getName(), className(shadowOf(a).getNextStartedActivity()));
		// The count stays at 2 because the local "订单" shortcut sends nothing to the server.
		assertEquals(2, m_Store.table("consult_talks").size());
	}

	@Test
	public void askACarrier() throws Exception {
		login();
		CompanyService companies = m_DataSource.getService(CompanyService.class);
		Carrier c = companies.loadCarrierMsg("cr1");
		c.markTimestamp();
		// The carrier is loaded, timestamped and flushed locally before updateCarrierList, so the
		// @ picker on the helper screen can list it.
		c.flush();
		companies.updateCarrierList(c.getPersistenceId().getId());
		final HelperActivity a = open(HelperActivity.class, intent(HelperActivity.class));
		waitFor(() -> talks(a).getCount() == 1);
		a.findViewById(R.id.btn_at).performClick();
		final ListView sellers = (ListView) a.findViewById(R.id.lv_sellers);
		// Position 1 of the picker is the carrier cr1, as the button label checked next confirms.
		waitFor(() -> sellers.getAdapter().getCount() == 2);
		sellers.performItemClick(null, 1, 1);
		assertEquals("@广东粤运汽车运输", text(a, R.id.btn_at));
		send(a, "明天早上几点发车？");
		waitFor(() -> m_Store.table("pushes").size() == 1);
		JSONObject p = m_Store.table("pushes").get(0);
		// Subject, content and reference of the queued push are joined with spaces so one
		// comparison checks all three.
		assertEquals("carrierrelpy 粤运班车按时刻表准点发车，请提前30分钟到站检票。 cr1",
				p.getString("subject") + " " + p.getString("content") + " " + p.getString("reference"));
		assertEquals("cr1", m_Store.table("consult_talks").get(0).getString("carrier"));
	}

	@Test
	public void loggedOutUsersAreAskedToLogIn() throws Exception {
		final HelperActivity a = open(HelperActivity.class, intent(HelperActivity.class));
		waitFor(() -> talks(a).getCount() == 1);
		assertEquals("使用“坐车助手”，请先登录线圈，点击登录", their(a, 0));
		send(a, "在吗");
		assertEquals("登录后就能向在线客服咨询了", LoginActivityTest.toastText());
		talk(a, 0).findViewById(R.id.tv_theirmsg).performClick();
		// The logged-out prompt opens login with startActivityForResult, so it is read from the
		// for-result queue.
		assertEquals(LoginActivity.class.getName(), className(shadowOf(a).getNextStartedActivityForResult().intent));
	}
}
