/*
 * Robolectric tests for the discount options page of order filling, run against a local server
 * holding seed data. Helpers pick a coach for tomorrow, build the intent that the order fill page
 * would send, and read or tick the coupon grid. The two tests drive the page through its header
 * confirm button, its dialogs and its results. They then check the order the server creates, or
 * the result intent the page returns. Each test logs in first, so every call runs as the seed
 * user.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.activity.ActivityService;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.OrderParams;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.user.Coupon;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 优惠选项：这次购票可用的优惠券（种子中u11的10元、100元可用，限珠海线的、过期的、用过的不列出）和代金券余额，
 * 余额不足不用，超过票价的优惠券要确认且超出的不找零；所选班次的线圈还不是线粉时可以去成为线粉。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFillCouponActivityTest {
	/**
	 * Started before each test and closed after it, so every test sees the server's seed state.
	 */
	Server m_Server;
	DataSource m_DataSource;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		StartApp.prepareHost();
		// Direct service calls in the tests go through the application's data source, the same one
		// the login below is made on.
		m_DataSource = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		// A failed login fails the test here, before any page is opened.
		assertTrue(m_DataSource.getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/** @return 明天线路（"线路,上车站,下车站,名称"）time发车的班次，如班次页选中时一样记下 */
	Coach coach(String route, String time) {
		// The route string carries line, boarding stop, alighting stop and name, comma separated;
		// the date is always tomorrow.
		CoachSearchParams csp = new CoachSearchParams(route);
		csp.setDate(CoachActivityTest.daysAhead(1));
		for (Coach c : m_DataSource.getService(TicketService.class).loadCoaches(csp)) {
			// Returns the first coach whose remote id ends with the departure time, e.g. "0700";
			// if none matches, it throws an AssertionError that names the time.
			if (c.getPersistenceId().getRemoteId().endsWith(time)) {
				c.markTimestamp();
				return c;
			}
		}
		throw new AssertionError(time);
	}

	/** 订单填写页打开优惠选项的intent */
	OrderFillCouponActivity open(Coach go, Coach back, int count) throws Exception {
		// goCoach and backCoach carry local persistence ids. The promo is computed for exactly
		// this go/back/count combination. A voucher of 0.0 and an empty coupon list mean nothing
		// has been chosen yet.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderFillCouponActivity.class)
				.putExtra("goCoach", go.getPersistenceId().getId())
				.putExtra("promo", m_DataSource.getService(ActivityService.class).getSuitPromo(go, back, count))
				.putExtra("purchasenum", count).putExtra("usedVoucher", 0.0)
				.putExtra("object", new OrderFillCouponActivity.CouponlistModel(new ArrayList<Coupon>()));
		// The back coach extra is only set for a round trip; a one-way open leaves it out.
		if (back != null) {
			i.putExtra("backCoach", back.getPersistenceId().getId());
		}
		OrderFillCouponActivity a = Robolectric.buildActivity(OrderFillCouponActivity.class, i).setup().get();
		// The content view turns visible only once the page has finished loading its options, so
		// assertions made before this could see an empty grid.
		Screens.waitFor(() -> a.findViewById(R.id.v_content).getVisibility() == View.VISIBLE);
		return a;
	}

	static List<String> coupons(Activity a) {
		GridView gv = (GridView) a.findViewById(R.id.gd_coupou);
		List<String> ls = new ArrayList<String>();
		// A grid with no adapter yields an empty list. Each row is built fresh through getView
		// with a null convertView, and its checkbox label is read.
		for (int i = 0; gv.getAdapter() != null && i < gv.getAdapter().getCount(); i++) {
			ls.add(((CheckBox) gv.getAdapter().getView(i, null, gv).findViewById(R.id.cb_coupon)).getText().toString());
		}
		return ls;
	}

	/** 勾上面额为value（如"10元"）的优惠券 */
	static void check(Activity a, String value) {
		GridView gv = (GridView) a.findViewById(R.id.gd_coupou);
		// Every row whose label equals the value is clicked, so a duplicate label is clicked
		// twice. If nothing matches, nothing is checked and no error is raised.
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			CheckBox cb = (CheckBox) gv.getAdapter().getView(i, null, gv).findViewById(R.id.cb_coupon);
			if (value.equals(cb.getText().toString())) {
				cb.performClick();
			}
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * 可用的优惠券和代金券余额；代金券超过余额不用；100元优惠券超过75元的票价，确认后才用，
	 * 下单时服务端只抵车票，保险照付。
	 */
	@Test
	public void couponsAndVouchers() throws Exception {
		Coach go = coach(CoachActivityTest.R1, "0700");
		OrderFillCouponActivity a = open(go, null, 1);
		// Only these two of the seed user's coupons qualify for this coach.
		assertEquals(Arrays.asList("10元", "100元"), coupons(a));
		assertEquals("余额：30元", text(a, R.id.tv_remain));
		assertEquals("(30元可用,5元待生效中)", text(a, R.id.tv_desc));

		((TextView) a.findViewById(R.id.ed_usereremain)).setText("40");
		a.findViewById(R.id.v_headRight).performClick();
		Screens.waitFor(() -> "您的余额为30元，不足40.0元".equals(Screens.toast()));
		assertTrue(!a.isFinishing());

		((TextView) a.findViewById(R.id.ed_usereremain)).setText("");
		check(a, "100元");
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("单张优惠券不可拆分使用，超额恕不找零！\n确定要使用吗？", ((TextView) org.robolectric.shadows.ShadowDialog
				.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
		Screens.confirmDialog();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// A server-side order for one passenger with 2 yuan insurance: the sum is 75 + 2 = 77. The
		// coupon covers at most the 75 fare, so 2 is left to pay.
		OrderParams op = new OrderParams();
		op.setGoCaoch(go);
		op.setGoCount(1);
		op.setGoPassenger("陈明;13912340001;440106198503120023");
		op.setInsuranceType(2);
		op.setGoInsurances(new ArrayList<String>(Arrays.asList("陈明;13912340001;440106198503120023")));
		op.setRebateCoupons(new ArrayList<String>(Arrays.asList("cp00a2")));
		Order order = m_DataSource.getService(TicketService.class).createOrder(op);
		assertEquals(2.0, order.getPayAmount(), 0);
		assertEquals(77.0, order.getSumAmount(), 0);
	}

	/**
	 * 往返两条线路的线圈都还不是线粉：去选线圈，成为两个线圈的线粉后入口消失，回到订单时说要更新班次；
	 * 不能用代金券的线路不显示输入框。
	 */
	@Test
	public void becomeFansAndRulesOfTheRoute() throws Exception {
		Coach go = coach(CoachActivityTest.R1, "0700");
		// The return leg is on route r3 at 15:30, a different route from the outward R1 leg. Each
		// leg has its own group.
		Coach back = coach("r3,GisPortStation-4,GisPortStation-1,罗湖汽车站→广州汽车客运站", "1530");
		OrderFillCouponActivity a = open(go, back, 1);
		View beFans = a.findViewById(R.id.lv_be_fans);
		assertEquals(View.VISIBLE, beFans.getVisibility());
		beFans.performClick();
		Intent choose = shadowOf(a).getNextStartedActivity();
		assertEquals(XianQuanChooseActivity.class.getName(), choose.getComponent().getClassName());
		// Both groups not yet followed are handed to the chooser, in go-then-back order.
		assertEquals(Arrays.asList("g1@RouteGroup@g1", "g2@RouteGroup@g2"), choose.getStringArrayListExtra("xianquan_ids"));
		// After following g1 alone, the entry stays visible because g2 is still unfollowed. It
		// only hides once the second result, for g2, arrives.
		shadowOf(a).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("caredid", "g1@RouteGroup@g1"));
		assertEquals(View.VISIBLE, beFans.getVisibility());
		shadowOf(a).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("caredid", "g2@RouteGroup@g2"));
		assertEquals(View.GONE, beFans.getVisibility());
		// Leaving with back reports HAS_CARDXIANQUAN as true, which the fill page receives.
		a.onBackPressed();
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(OrderFillCouponActivity.HAS_CARDXIANQUAN, false));

		// On the r7 coach, vouchers are disallowed, so the input block is hidden. Coupons are
		// still listed.
		OrderFillCouponActivity noVoucher = open(coach("r7,GisPortStation-7,GisPortStation-5,东莞汽车总站→福田汽车站", "1600"), null, 1);
		assertEquals("(该班次不可使用代金券)", text(noVoucher, R.id.tv_desc));
		assertEquals(View.GONE, noVoucher.findViewById(R.id.v_uservoucher).getVisibility());
		assertEquals(Arrays.asList("10元", "100元"), coupons(noVoucher));
	}
}
