/*
 * Robolectric tests for the newer order fill page, starting from a coach found by a from/to
 * search. The first test walks a round trip end to end: it reads the coach cards, follows the
 * pickup/refund note and the child-fare rule pages, picks a return coach, adds a ticket holder and
 * insurance, and submits, then checks the stored server order. The second test feeds a coupon
 * result back into the page and checks the payable amount. Each child page is built by hand from
 * the intent the fill page started, and its result is passed back through receiveResult, imitating
 * onActivityResult.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.SearchParam;
import com.norsato.chezhang.ticket.TicketService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 另一版本的订单填写：两地班次页选的去程班次，看取票退票说明和免票儿童说明，选返程班次，填取票人和保险，
 * 下单后去订单页；服务端的订单有去、返两程和保险。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFillNewActivityTest extends LoggedInTest {

	/**
	 * Cards are children of v_coachs in leg order: 0 is the outward leg, 1 the return leg.
	 */
	static View card(Activity fill, int leg) {
		return ((ViewGroup) fill.findViewById(R.id.v_coachs)).getChildAt(leg);
	}

	/** 给取票人买一份默认的保险 */
	static void insurance(Activity f) throws Exception {
		// Opens the insurance page from the started intent, waits for both insurance types to
		// load, and confirms the defaults. It then returns that page's result to the fill page.
		f.findViewById(R.id.tv_fillinsuance).performClick();
		Intent toInsurance = shadowOf(f).getNextStartedActivity();
		OrderInsuranceInfoActivity ins = Robolectric.buildActivity(OrderInsuranceInfoActivity.class, toInsurance).setup().get();
		Screens.waitFor(() -> ((RadioGroup) ins.findViewById(R.id.rg_types)).getChildCount() == 2);
		ins.findViewById(R.id.v_headRight).performClick();
		shadowOf(f).receiveResult(toInsurance, Activity.RESULT_OK, shadowOf(ins).getResultIntent());
	}

	Coach tomorrow(String from, String to, String time) {
		Coach found = null;
		for (Coach c : m_DataSource.getService(TicketService.class)
				.searchCoaches(new SearchParam(from, to, CoachActivityTest.daysAhead(1)))) {
			// Unlike the coupon test's helper, this keeps the last match, not the first. With no
			// match, found stays null, and markTimestamp throws a NullPointerException.
			found = c.getPersistenceId().getRemoteId().endsWith(time) ? c : found;
		}
		found.markTimestamp();
		return found;
	}

	static OrderFillNewActivity open(Coach go) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderFillNewActivity.class).putExtra("go_coach",
				go.getPersistenceId().getId());
		OrderFillNewActivity f = Robolectric.buildActivity(OrderFillNewActivity.class, i).setup().get();
		// insuranceEnabled is read as the signal that the page has finished loading.
		Screens.waitFor(() -> f.insuranceEnabled);
		return f;
	}

	/**
	 * 明天广州7:00到罗湖的班次，往返：返程选后天罗湖回广州的第一班；一位取票人，一份2元保险。
	 */
	@Test
	public void roundTripBooking() throws Exception {
		Coach go = tomorrow("广州", "罗湖", "0700");
		OrderFillNewActivity f = open(go);
		assertEquals("广州—深圳罗湖", OrderActivityTest.text(card(f, 0), R.id.tv_name));
		assertEquals("广州汽车客运站  |  罗湖汽车站  |  终点站下车", OrderActivityTest.text(card(f, 0), R.id.tv_time));

		assertEquals(View.VISIBLE, f.findViewById(R.id.tv_instruction).getVisibility());
		// The note page shows pickup text and refund text joined in one view.
		f.findViewById(R.id.tv_instruction).performClick();
		Activity msg = Robolectric.buildActivity(CoachGetRefundMsgActivity.class, shadowOf(f).getNextStartedActivity()).setup().get();
		assertEquals("取票：\r\n凭流水号和取票密码到广州汽车客运站自助取票机取票\r\n\n退票：\r\n发车前2小时可在线退票，收取票价10%的手续费",
				OrderActivityTest.text(msg.getWindow().getDecorView(), R.id.tv_gocontent));

		assertEquals(View.VISIBLE, card(f, 0).findViewById(R.id.v_child).getVisibility());
		card(f, 0).findViewById(R.id.v_child).performClick();
		// The child rule page is started asynchronously, hence the wait before taking the next
		// intent.
		Screens.waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		Activity child = Robolectric.buildActivity(ChildFeedRuleActivity.class, shadowOf(f).getNextStartedActivity()).setup().get();
		String page = shadowOf((WebView) child.findViewById(R.id.wv_refundtext)).getLastLoadedUrl();
		// Either the free or the no-free-seat page is accepted; the local server's port varies
		// between runs.
		assertTrue(page, page.matches("http://127\\.0\\.0\\.1:\\d+/tips/child_(free|none)\\.html"));

		card(f, 1).findViewById(R.id.tv_hasback).performClick();
		Intent toBack = shadowOf(f).getNextStartedActivity();
		BackCoachActivity back = Robolectric.buildActivity(BackCoachActivity.class, toBack).setup().get();
		Screens.waitFor(() -> back.coachAdapter.getCount() > 0);
		assertEquals(4, back.coachAdapter.getCount());
		ListView lv = back.coachListView;
		// ListView positions count header views, so passing the header count as position selects
		// the first data row.
		lv.performItemClick(back.coachAdapter.getView(0, null, lv), lv.getHeaderViewsCount(), 0);
		assertTrue(back.isFinishing());
		shadowOf(f).receiveResult(toBack, Activity.RESULT_OK, shadowOf(back).getResultIntent());
		// Card 1 is refreshed asynchronously after the result arrives, so the test waits for its
		// stops to read in the return direction.
		Screens.waitFor(() -> "罗湖汽车站  |  广州汽车客运站  |  终点站下车".equals(OrderActivityTest.text(card(f, 1), R.id.tv_time)));
		assertEquals("去程", OrderActivityTest.text(card(f, 0), R.id.tv_subject));
		assertEquals(View.VISIBLE, card(f, 1).findViewById(R.id.v_child).getVisibility());

		OrderFillActivityTest.passenger(f, "陈明", 1);
		assertEquals("去程\tx\t1张\t返程\tx\t1张\t\t修改取票人", OrderActivityTest.text(f.getWindow().getDecorView(), R.id.tv_fillpasseger));
		insurance(f);
		assertEquals("保险:2元/份\tx\t1份\t\t修改保单信息", OrderActivityTest.text(f.getWindow().getDecorView(), R.id.tv_fillinsuance));

		// Submit creates the order on the server and then starts OrderActivity with the order's
		// remote id in "object". The test uses that id to look up the stored row.
		f.findViewById(R.id.tv_submit).performClick();
		Screens.waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent toOrder = shadowOf(f).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), toOrder.getComponent().getClassName());
		JSONObject o = OrderFillActivityTest.find(m_Store.table("orders"), "id", toOrder.getStringExtra("object"));
		assertEquals(go.getPersistenceId().getRemoteId(), o.getJSONObject("go").getString("coach"));
		// Only the route prefix is checked, since the back coach's full remote id depends on which
		// return departure was listed first.
		assertTrue(o.getJSONObject("back").getString("coach").startsWith("r3-"));
		assertEquals("10100961", o.getString("insurance"));
	}

	/** 100元优惠券超过票价时只抵车票，保险照付 */
	@Test
	public void aCouponAboveTheFareLeavesTheInsurance() throws Exception {
		// With the 100 coupon covering the whole fare, ￥2 remains, which is the single 2 yuan
		// insurance.
		OrderFillNewActivity f = open(tomorrow("广州", "罗湖", "0700"));
		OrderFillActivityTest.passenger(f, "陈明", 1);
		insurance(f);
		f.findViewById(R.id.v_bill).performClick();
		Intent toCoupons = shadowOf(f).getNextStartedActivity();
		OrderFillCouponActivity c = Robolectric.buildActivity(OrderFillCouponActivity.class, toCoupons).setup().get();
		Screens.waitFor(() -> c.findViewById(R.id.v_content).getVisibility() == View.VISIBLE);
		OrderFillCouponActivityTest.check(c, "100元");
		c.findViewById(R.id.v_headRight).performClick();
		Screens.confirmDialog();
		shadowOf(f).receiveResult(toCoupons, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertEquals("￥2", OrderFillActivityTest.text(f, R.id.tv_amount));
	}
}
