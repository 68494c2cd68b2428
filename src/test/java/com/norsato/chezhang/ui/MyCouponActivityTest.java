/*
 * Checks the coupons screen and its voucher, coupon-list and exchange screens against the stored
 * ticket data of the logged-in user. Sub-screens are opened by reading the intent the parent
 * started from its shadow and building that activity with it. couponsAndVouchers adds a
 * not-yet-effective coupon to the store first. loginFirst switches to the system user to appear
 * logged out, then logs back in through the login screen. exchangeGroupsExpand reads the exchange
 * adapter directly.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.UserService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.tern.util.Misc;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 我的优惠：代金券余额和可用的优惠券（种子seed-ticket.json中u11的：代金券可用30元、待生效5元；
 * 优惠券10元、100元、限珠海线15元可用，一张过期，一张用过）。
 */
@RunWith(RobolectricTestRunner.class)
public class MyCouponActivityTest {
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		StartApp.prepareHost();
		assertTrue(((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource().getService(SystemService.class)
				.login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * 我的优惠显示可用的代金券金额和现在可用的优惠券张数（待生效的不算）；代金券页显示余额各项；
	 * 优惠券页列出自己的优惠券，过期的不列，新送的在前，待生效的带生效时间，用过的带使用时间。
	 */
	@Test
	public void couponsAndVouchers() throws Exception {
		// Tomorrow is now plus 86,400,000 ms. The added coupon takes effect then, so it is pending
		// rather than usable.
		Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
		// The row is added while holding the Store's monitor, so it cannot interleave with other
		// code that locks the same Store.
		synchronized (m_Server.getStore()) {
			// Type 2, value 5 and status 1 make it a coupon like the others. Its far-off dead_line
			// keeps it from counting as expired.
			m_Server.getStore().table("coupons").add(new JSONObject().put("id", "cp00b1").put("owner", "u11").put("name", "新人券")
					.put("type", 2).put("value", 5.0).put("status", 1).put("present_date", Misc.formatCompactGMT(new Date()))
					.put("effect", Misc.formatCompactGMT(tomorrow)).put("dead_line", "20991231000000000"));
		}
		MyCouponActivity mine = open(MyCouponActivity.class, null);
		TextView dj = (TextView) mine.findViewById(R.id.tv_djnum);
		TextView yh = (TextView) mine.findViewById(R.id.tv_yhnum);
		// The coupon count becomes visible only once loading is done, so both texts are read after
		// this wait.
		Screens.waitFor(() -> yh.getVisibility() == View.VISIBLE);
		assertEquals("30元", dj.getText().toString());
		// Three coupons: the three usable ones. The pending, expired and used coupons are not
		// counted.
		assertEquals("3张", yh.getText().toString());

		mine.findViewById(R.id.v_dj_coupon).performClick();
		Activity voucher = open(MyCouponVoucherActivity.class, shadowOf(mine).getNextStartedActivity());
		assertEquals("30", LoginActivityTest.text(voucher, R.id.tv_voucher_price));
		assertEquals("0", LoginActivityTest.text(voucher, R.id.tv_freeze_price));
		// The pending 5-yuan voucher amount appears in the waiting-to-be-valid field, not in the
		// balance.
		assertEquals("5", LoginActivityTest.text(voucher, R.id.tv_waitingvalid_price));

		mine.findViewById(R.id.v_yh_coupon).performClick();
		Activity cpon = open(MyCouponCponActivity.class, shadowOf(mine).getNextStartedActivity());
		ListView list = (ListView) cpon.findViewById(R.id.lv_coupons);
		// Five rows: the new pending coupon, three usable ones and one used one. The expired
		// coupon is left out.
		Screens.waitFor(() -> list.getAdapter().getCount() == 5);
		String[] rows = new String[5];
		// Each row is built through the adapter, and its price, status and date are joined with
		// spaces. An empty date leaves a trailing space, as in "100 可用 ".
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = text(row, R.id.tv_price) + " " + text(row, R.id.tv_status) + " " + text(row, R.id.tv_usedate);
		}
		// Newest first, so the coupon presented just now heads the list. Its effective time
		// varies, so only the prefix is checked.
		assertTrue(rows[0], rows[0].startsWith("5 待生效 生效时间:"));
		assertEquals("100 可用 ", rows[1]);
		assertEquals("15 可用 ", rows[2]);
		assertEquals("10 可用 ", rows[3]);
		// The used coupon comes last and carries its use time.
		assertTrue(rows[4], rows[4].startsWith("8 已使用 使用时间:"));
	}

	/**
	 * 未登录时我的优惠先去登录，登录回来后显示金额和张数。
	 */
	@Test
	public void loginFirst() throws Exception {
		BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
		// Making the system user current is how the tests put the app into the logged-out state.
		app.getDataSource().getService(SystemService.class).initUser(app.getDataSource().getService(UserService.class).getSystemUser());
		MyCouponActivity mine = open(MyCouponActivity.class, null);
		// The screen asks for login with startActivityForResult. This intent must be the one
		// handed back to receiveResult.
		Intent toLogin = shadowOf(mine).getNextStartedActivityForResult().intent;
		LoginActivity login = open(LoginActivity.class, toLogin);
		LoginActivityTest.type(login, R.id.et_loginname, LoginActivityTest.MOBILE);
		LoginActivityTest.type(login, R.id.et_password, "pass1234");
		login.findViewById(R.id.btn_login).performClick();
		Screens.waitFor(login::isFinishing);
		// The login screen's own result code and intent are passed back, as the framework would
		// do.
		shadowOf(mine).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Screens.waitFor(() -> mine.findViewById(R.id.tv_yhnum).getVisibility() == View.VISIBLE);
		assertEquals("30元", text(mine.getWindow().getDecorView(), R.id.tv_djnum));
		assertEquals("3张", text(mine.getWindow().getDecorView(), R.id.tv_yhnum));
	}

	/**
	 * 兑换优惠券页：按组列出，组头是张数，展开后是每张的期限，最后一张收口。
	 */
	@Test
	public void exchangeGroupsExpand() {
		// There is no wait here, so the exchange groups must be present as soon as setup returns.
		Activity exchange = open(MyCouponExchangeActivity.class, null);
		ExpandableListView groups = (ExpandableListView) exchange.findViewById(R.id.elv_exchange);
		// Three groups. Group 0 holds three children, so child index 2 is its last one and hides
		// the dash line.
		assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
		View head = groups.getExpandableListAdapter().getGroupView(0, true, null, groups);
		assertEquals("3张", text(head, R.id.tv_groupnum));
		assertEquals(View.VISIBLE, head.findViewById(R.id.v_orangeline).getVisibility());
		View last = groups.getExpandableListAdapter().getChildView(0, 2, true, null, groups);
		assertEquals(View.GONE, last.findViewById(R.id.child_dash).getVisibility());
	}

	/**
	 * Assumes the view exists and is a TextView, which fits every id these tests pass.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * setup() runs create, start and resume. A null intent gives the activity a default one.
	 */
	static <T extends Activity> T open(Class<T> clazz, Intent intent) {
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

}
