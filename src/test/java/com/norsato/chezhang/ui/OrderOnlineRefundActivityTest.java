/*
 * Robolectric tests for the newer refund page. The page is opened like the order page opens it,
 * with the refund situation loaded from the server and passed in the intent. The first test
 * refunds online with a cause chosen on the cause page, then returns that page's result to switch
 * the refund page to its success state. The second test refunds directly as an easy refund, then
 * opens a seeded order past the deadline and follows it to the self-refund guide. Server effects
 * are checked on the stored order rows.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.TicketDetail;
import com.norsato.chezhang.ticket.TicketService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 另一版本的线上退票、易退票：页面按打开时的退票情况（refundSituation）显示手续费和退款，填原因或直接退票后
 * 服务端退票（orderRefund带原因和易退票标志）；超过时限的订单只能看自行退票指南。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderOnlineRefundActivityTest extends LoggedInTest {

	/** 打开退票页，如订单页带上订单的退票情况 */
	OrderOnlineRefundActivity open(Order order, boolean easy) {
		// The situation is fetched once, at open time, so the fees shown reflect the order's state
		// at that moment.
		TicketDetail situation = m_DataSource.getService(TicketService.class)
				.loadRefundSituation(order.getPersistenceId().getRemoteId());
		// unite_id is the local persistence id, while the situation was looked up by the remote
		// id.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderOnlineRefundActivity.class).putExtra("isEasy", easy)
				.putExtra("object", situation).putExtra("unite_id", order.getPersistenceId().getId());
		return Robolectric.buildActivity(OrderOnlineRefundActivity.class, i).setup().get();
	}

	JSONObject stored(Order order) throws Exception {
		// Reads the server's stored order by remote id afresh on each call, so it reflects updates
		// made after the page opened.
		return OrderFillActivityTest.find(m_Store.table("orders"), "id", order.getPersistenceId().getRemoteId());
	}

	/**
	 * 明天75元的票线上退票：手续费7.5元，退款67.5元；填“计划有变”后退票，订单退款中，页面说申请成功。
	 */
	@Test
	public void onlineRefundWithACause() throws Exception {
		// One paid 75 yuan ticket: the fee is 10 percent, 7.5, and the refund is 75 - 7.5 = 67.5.
		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		OrderOnlineRefundActivity a = open(order, false);
		View root = a.getWindow().getDecorView();
		assertEquals("线上退票", OrderActivityTest.title(a));
		assertEquals("￥7.5", OrderActivityTest.text(root, R.id.tv_handing_fee));
		assertEquals("￥67.5 (预计7个工作日到账)", OrderActivityTest.text(root, R.id.tv_refund_amount));
		assertTrue(OrderActivityTest.text(root, R.id.tv_refund_desc).startsWith("线上退票：发车前2小时以上可申请"));

		a.findViewById(R.id.btn_refund_cause).performClick();
		Intent toCause = shadowOf(a).getNextStartedActivity();
		OrderRefundCauseActivity c = Robolectric.buildActivity(OrderRefundCauseActivity.class, toCause).setup().get();
		// Confirming before a cause is chosen only toasts; the cause page stays open.
		c.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请选择退票原因", Screens.toast());
		((ViewGroup) c.findViewById(R.id.v_refunditems)).getChildAt(1).performClick();
		c.findViewById(R.id.btn_confirm).performClick();
		Screens.waitFor(c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// The refund is sent to the server by the cause page itself, before its result reaches the
		// refund page.
		assertEquals(20, stored(order).getInt("state"));
		assertEquals("计划有变", stored(order).getJSONObject("refund").getString("cause"));
		assertEquals(0, stored(order).getJSONObject("refund").getInt("easy"));

		// The result data may be null; the refund page only needs RESULT_OK to switch to its
		// success state and hide the buttons.
		shadowOf(a).receiveResult(toCause, Activity.RESULT_OK, null);
		assertEquals("申请成功", OrderActivityTest.title(a));
		assertEquals("你已成功申请线上退票", OrderActivityTest.text(root, R.id.tv_refund_succ));
		assertEquals(View.GONE, a.findViewById(R.id.v_refundbtns).getVisibility());
	}

	/**
	 * 易退票直接退两张票（手续费15元）；种子中已检票的三月订单超过时限，只有自行退票指南，指南是车站的退票办法。
	 */
	@Test
	public void easyRefundAndTheSelfRefundGuide() throws Exception {
		// Two tickets, so the fee is 2 x 7.5 = 15. The easy refund is sent straight from this
		// page, with no cause page.
		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 2);
		OrderOnlineRefundActivity a = open(order, true);
		assertEquals("易退票", OrderActivityTest.title(a));
		assertEquals("￥15", OrderActivityTest.text(a.getWindow().getDecorView(), R.id.tv_handing_fee));
		a.findViewById(R.id.tv_refund).performClick();
		Screens.waitFor(() -> "申请成功".equals(OrderActivityTest.title(a)));
		assertEquals(20, stored(order).getInt("state"));
		assertEquals(1, stored(order).getJSONObject("refund").getInt("easy"));
		assertEquals(15.0, stored(order).getJSONObject("refund").getDouble("fee"), 0.001);

		// Relies on the first order in the refreshed list being the seeded checked order from
		// March, which is past the online deadline.
		Order march = m_DataSource.getService(SystemService.class).getCurrentUser().updateOrders(true).get(0);
		OrderOnlineRefundActivity b = open(march, false);
		assertEquals("已超过线上退票申请时限", OrderActivityTest.text(b.getWindow().getDecorView(), R.id.tv_overtime));
		assertEquals(View.GONE, b.findViewById(R.id.v_refundbtns).getVisibility());
		b.findViewById(R.id.btn_self_refund).performClick();
		OrderSelfRefundActivity self = Robolectric.buildActivity(OrderSelfRefundActivity.class,
				shadowOf(b).getNextStartedActivity()).setup().get();
		assertFalse(self.isFinishing());
		// The guide is loaded as HTML data through loadDataWithBaseURL, not from a URL, so the
		// last loaded data is read.
		String guide = shadowOf((WebView) self.findViewById(R.id.wv_refundtext)).getLastLoadDataWithBaseURL().data;
		assertTrue(guide, guide.contains("到广州汽车客运站（广州市环市西路1号）售票窗口办理"));
	}
}
