/*
 * Checks the order detail page for orders that the app's TicketService placed on the local server.
 * It covers payment, completion after the server records payment, cancellation with refunds,
 * refresh on resume, and failures once the server is closed. order() builds the order parameters,
 * and open() starts the page and waits until the order has loaded. Completion is driven by marking
 * the order paid in the store and calling onActivityResult with a success result, because the
 * Alipay path ends in an error dialog and leaves the order unpaid.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.OrderParams;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.ui.background.AwokeService;
import com.norsato.server.TicketHandlers;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * 订单页：待支付的订单、支付（支付组件的替身回答未支付）、支付方通知后显示已完成、取消、刷新，
 * 取票人和保险信息。订单由应用的TicketService在服务端替身上下单。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest extends LoggedInTest {
	/**
	 * Collector as name, mobile and ID card joined by semicolons, the format the order parameters
	 * take.
	 */
	static final String CHEN = "陈明;13912340001;440106198503120023";

	/** @return 明天07:00广州—深圳罗湖一张票的订单，陈明取票；insured时买2元保险 */
	Order order(boolean insured) {
		// Searches route R1 for tomorrow and keeps the coach whose remote id ends in 0700. If
		// several match, the last one wins; if none match, no coach is set.
		CoachSearchParams csp = new CoachSearchParams(CoachActivityTest.R1);
		csp.setDate(CoachActivityTest.daysAhead(1));
		OrderParams op = new OrderParams();
		for (Coach c : m_DataSource.getService(TicketService.class).loadCoaches(csp)) {
			if (c.getPersistenceId().getRemoteId().endsWith("0700")) {
				op.setGoCaoch(c);
			}
		}
		op.setGoCount(1);
		op.setGoPassenger(CHEN);
		// With insurance the order also uses 5 yuan of voucher and coupon cp00a1, so the payable
		// amount becomes 75 + 2 - 5 - 10 = 62.
		if (insured) {
			op.setInsuranceType(2);
			op.setGoInsurances(new ArrayList<String>(Arrays.asList(CHEN)));
			op.setVoucher(5);
			op.setRebateCoupons(new ArrayList<String>(Arrays.asList("cp00a1")));
		}
		return m_DataSource.getService(TicketService.class).createOrder(op);
	}

	static ActivityController<OrderActivity> open(Order order) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("object",
				order.getPersistenceId().getRemoteId());
		ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class, i).setup();
		// The content view turns visible only after the order has loaded, so callers can read it
		// at once.
		Screens.waitFor(() -> c.get().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return c;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String title(Activity a) {
		return text(a.getWindow().getDecorView(), R.id.tvHeaderTitle);
	}

	/** @return 最近的提示框（不是加载中的对话框）的内容 */
	static String dialogText() {
		// The latest dialog may be a loading dialog without tv_content, in which case this returns
		// null.
		TextView content = ShadowDialog.getLatestDialog() == null ? null
				: (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
		return content == null ? null : content.getText().toString();
	}

	/**
	 * 待支付：金额、取票人、支付方式；支付宝的替身回答未支付，订单仍待支付；客户端以为已付而服务端未收到时说完成失败；
	 * 支付方通知服务端后，订单交易完成，有车票，自动加入了线圈，可以看取票人。
	 */
	@Test
	public void payForTheOrder() throws Exception {
		Order order = order(false);
		OrderActivity a = open(order).get();
		assertEquals("订单等待付款", title(a));
		assertEquals("应付金额:75 元", text(a.findViewById(R.id.content), R.id.tv_cp_payinfo));
		assertEquals("取票人:陈明", text(a.findViewById(R.id.content), R.id.tv_cp_pgname));
		assertEquals("手机号:13912340001", text(a.findViewById(R.id.content), R.id.tv_cp_pgphone));
		assertEquals("身份证:440106198503120023", text(a.findViewById(R.id.content), R.id.tv_cp_pgidcard));
		assertEquals(View.VISIBLE, a.findViewById(R.id.v_paybtns).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.v_fnbtns).getVisibility());

		a.findViewById(R.id.btn_chose_alipay).performClick();
		// Alipay ends in a system-error dialog, and the stored order keeps state 3, still awaiting
		// payment.
		Screens.waitFor(() -> "支付宝支付系统异常".equals(dialogText()));
		String id = order.getPersistenceId().getRemoteId();
		assertEquals(3, OrderFillActivityTest.find(m_Store.table("orders"), "id", id).getInt("state"));

		Intent paid = new Intent().putExtra("pay_result", "success");
		// A success result with request code 10 arrives, but the server has no payment yet. The
		// page therefore reports that completion failed and keeps its waiting title.
		a.onActivityResult(10, Activity.RESULT_OK, paid);
		Screens.waitFor(() -> "订单完成失败，请在坐车助手页面 @小圈 ！".equals(dialogText()));
		assertEquals("订单等待付款", title(a));

		// TicketHandlers.paid records the payment in the store. The same result delivered again
		// now completes the order.
		TicketHandlers.paid(m_Store, id);
		a.onActivityResult(10, Activity.RESULT_OK, paid);
		Screens.waitFor(() -> a.findViewById(R.id.v_joinxq_msg).getVisibility() == View.VISIBLE
				&& "订单交易完成".equals(title(a)));
		View coach = ((ViewGroup) a.findViewById(R.id.v_coaches)).getChildAt(0);
		assertEquals("查看电子票（正价票1张）", text(coach, R.id.tv_orderticket));
		assertEquals("总金额:75元", text(a.findViewById(R.id.content), R.id.tv_payinfo));
		assertEquals("你已自动加入线圈“广州-深圳”", text(a.findViewById(R.id.content), R.id.tv_joinxq_msg));
		assertEquals(View.VISIBLE, a.findViewById(R.id.v_fnbtns).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.v_paybtns).getVisibility());
		// Completing the order also starts AwokeService.
		assertEquals(AwokeService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

		a.findViewById(R.id.tv_showpassager).performClick();
		OrderShowPassengerActivity psg = Robolectric
				.buildActivity(OrderShowPassengerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("陈明", text(psg.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("13912340001", text(psg.getWindow().getDecorView(), R.id.tv_mobile));
		assertEquals("440106198503120023", text(psg.getWindow().getDecorView(), R.id.tv_idcard));
	}

	/**
	 * 有保险的订单：不能用支付宝，看被保险人；取消后订单关闭，冻结的代金券和锁定的优惠券退回。
	 */
	@Test
	public void insuranceAndCancel() throws Exception {
		Order order = order(true);
		OrderActivity a = open(order).get();
		// 75 + 2 insurance - 5 voucher - 10 coupon = 62.
		assertEquals("应付金额:62 元", text(a.findViewById(R.id.content), R.id.tv_cp_payinfo));
		// Alipay is hidden for orders with insurance.
		assertEquals(View.GONE, a.findViewById(R.id.btn_chose_alipay).getVisibility());
		a.findViewById(R.id.tv_insurance).performClick();
		OrderShowInsuranceActivity ins = Robolectric
				.buildActivity(OrderShowInsuranceActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ViewGroup insured = (ViewGroup) ins.findViewById(R.id.lo_insurances);
		assertEquals(1, insured.getChildCount());
		assertEquals("陈明", text(insured.getChildAt(0), R.id.tv_user_name));
		assertEquals("440106198503120023", text(insured.getChildAt(0), R.id.tv_id_card));
		// Placing the order froze 5 of the 30-yuan voucher, leaving 25 available.
		assertEquals(25.0, OrderFillActivityTest.find(m_Store.table("vouchers"), "owner", "u11").getDouble("available"), 0);

		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("确定要取消订单吗？", dialogText());
		// Accepts the confirmation dialog, which sends the cancellation.
		Screens.confirmDialog();
		Screens.waitFor(() -> "订单关闭".equals(title(a)));
		assertEquals("订单取消成功", dialogText());
		assertEquals(View.GONE, a.findViewById(R.id.v_paybtns).getVisibility());
		// Cancelling returns the voucher to 30 and resets coupon cp00a1 to status 1.
		assertEquals(30.0, OrderFillActivityTest.find(m_Store.table("vouchers"), "owner", "u11").getDouble("available"), 0);
		assertEquals(1, OrderFillActivityTest.find(m_Store.table("coupons"), "id", "cp00a1").getInt("status"));
	}

	/**
	 * 回到订单页时刷新待支付的订单（在别处付了）；调用失败时支付准备失败、订单加载失败。
	 */
	@Test
	public void refreshAndFailedCalls() throws Exception {
		Order order = order(false);
		ActivityController<OrderActivity> c = open(order);
		TicketHandlers.paid(m_Store, order.getPersistenceId().getRemoteId());
		// Pausing and resuming makes the page reload the pending order, which the server now shows
		// as paid.
		c.pause().resume();
		Screens.waitFor(() -> "订单交易完成".equals(title(c.get())));

		OrderActivity waiting = open(order(false)).get();
		// The server is closed after this page has loaded, so only the payment preparation call
		// fails. The pay buttons stay visible.
		m_Server.close();
		waiting.findViewById(R.id.btn_chose_union).performClick();
		Screens.waitFor(() -> "支付准备失败，无法完成支付，请稍后再试".equals(dialogText()));
		assertEquals(View.VISIBLE, waiting.findViewById(R.id.v_paybtns).getVisibility());

		// Loading o2 with the server down ends in the load-failure toast.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("object", "o2");
		Robolectric.buildActivity(OrderActivity.class, i).setup();
		Screens.waitFor(() -> "加载订单失败！".equals(LoginActivityTest.toastText()));
	}
}
