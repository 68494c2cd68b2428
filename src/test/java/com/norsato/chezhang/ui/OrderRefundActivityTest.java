/*
 * Tests refund requests against orders stored by the Server, using the m_DataSource and m_Store
 * set up by LoggedInTest. A paid order is made for each case. refund drives the screen through
 * cause choice, the confirm button and the confirmation dialog. stored reads the Server's row for
 * the order back, so its state, ticket strings and refund details can be checked. An already
 * checked order is refused and left unchanged, and applyRefund is also called directly with a
 * cause and a flag.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 退票：选原因、确认后服务端退票（车票作废、扣10%手续费、订单退款中），订单页显示退款；退票方式页是线路的退票规则；
 * 已检票的票不能退；另一版本带原因和易退票标志的退票也被接受。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRefundActivityTest extends LoggedInTest {

	JSONObject stored(Order order) throws Exception {
		// Looks the order up by its remote id, the key under which the Server keeps it in its
		// orders table.
		return OrderFillActivityTest.find(m_Store.table("orders"), "id", order.getPersistenceId().getRemoteId());
	}

	/** 选第cause个原因，申请退票并确认 */
	static OrderRefundActivity refund(Order order, int cause) throws Exception {
		// cause is a child index in v_refunditems. The dialog must show the exact prompt before it
		// is accepted.
		OrderRefundActivity a = Robolectric.buildActivity(OrderRefundActivity.class,
				ElectronicTicketActivityTest.intent(OrderRefundActivity.class, order)).setup().get();
		((ViewGroup) a.findViewById(R.id.v_refunditems)).getChildAt(cause).performClick();
		a.findViewById(R.id.btn_confirm).performClick();
		assertEquals("确定要申请退票吗？", OrderActivityTest.dialogText());
		Screens.confirmDialog();
		return a;
	}

	/**
	 * 明天的票以“计划有变”退票：车票作废，手续费7.5元，订单页显示退款中和退款金额；退票方式页是线路的退票规则。
	 */
	@Test
	public void refundWithACause() throws Exception {
		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		OrderRefundActivity a = Robolectric.buildActivity(OrderRefundActivity.class,
				ElectronicTicketActivityTest.intent(OrderRefundActivity.class, order)).setup().get();
		// Confirming before a cause is chosen is rejected with a toast and no dialog.
		a.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请选择退票原因", Screens.toast());

		// Child 1 is the cause later stored as "计划有变".
		a = refund(order, 1);
		Screens.waitFor(a::isFinishing);
		assertEquals("申请退票成功", Screens.toast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// State 20 is what the order screen below shows as refund in progress.
		assertEquals(20, stored(order).getInt("state"));
		assertEquals("计划有变", stored(order).getJSONObject("refund").getString("cause"));
		// The stored ticket's status after the bar becomes 2, marking it void.
		assertTrue(stored(order).getJSONObject("go").getJSONArray("tickets").getString(0).endsWith("|2"));

		OrderActivity o = OrderActivityTest.open(order).get();
		assertEquals("订单退款中", OrderActivityTest.title(o));
		// A 10% fee on the 75-yuan ticket is 7.50, which leaves 67.50 to refund.
		assertTrue(OrderActivityTest.text(o.findViewById(R.id.content), R.id.tv_orderinfo).endsWith("退票手续费：7.50元，退款67.50元"));
		assertEquals(View.GONE, o.findViewById(R.id.tv_refund).getVisibility());
		o.findViewById(R.id.tv_showrefund).performClick();
		Activity msg = Robolectric.buildActivity(OrderRefundMsgActivity.class, shadowOf(o).getNextStartedActivity()).setup().get();
		assertEquals("发车前2小时可在线退票，收取票价10%的手续费", OrderActivityTest.text(msg.getWindow().getDecorView(), R.id.tv_gocontent));
		assertEquals(View.GONE, msg.findViewById(R.id.v_backmsg).getVisibility());
	}

	/**
	 * 种子中三月已检票的订单不能退票，订单不变；另一版本的退票（原因、手续费、易退票）被接受并记下原因。
	 */
	@Test
	public void checkedTicketRefusedAndTheLongerForm() throws Exception {
		// The first order of the refreshed list is the one already checked in March.
		Order march = m_DataSource.getService(SystemService.class).getCurrentUser().updateOrders(true).get(0);
		OrderRefundActivity a = refund(march, 0);
		Screens.waitFor(() -> "申请退票失败".equals(OrderActivityTest.dialogText()));
		assertFalse(a.isFinishing());
		// After the refusal the stored state is still 7.
		assertEquals(7, stored(march).getInt("state"));

		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		// The true flag is stored as easy = 1 next to the cause.
		assertTrue(order.applyRefund("定错日期", true));
		assertEquals(20, stored(order).getInt("state"));
		assertEquals("定错日期", stored(order).getJSONObject("refund").getString("cause"));
		assertEquals(1, stored(order).getJSONObject("refund").getInt("easy"));
	}
}
