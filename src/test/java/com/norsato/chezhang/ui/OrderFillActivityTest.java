/*
 * Drives the order fill screen end to end against a Server. open builds the screen for the next
 * day's coaches between two stations. The helpers coach and passenger, and the inline insurance
 * and coupon steps, each start a sub-activity, act on it and hand its result intent back to the
 * fill screen through receiveResult. The shown total is checked after each step. After submit, the
 * order row the Server stored is read back through find and compared with the screen's figures.
 * setUp gives each test a fresh Server and login, and tearDown closes it.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.server.Failure;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 订单填写：选班次、取票人和张数、保险、优惠券和代金券，算出合计，下单后服务端存下订单和它算的金额。
 * 用户13912340001（u11）有代金券30元、10元和100元的优惠券；广州—深圳罗湖08:30只剩2张。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFillActivityTest {
	/** 两站之间（如线路搜索结果的一组）的班次 */
	static final String GZ_SZ = ",GisPortStation-1,GisPortStation-4,广州汽车客运站→罗湖汽车站";

	Server m_Server;
	/**
	 * Holds the tables of the Server started in setUp; tests read and write them directly, and the
	 * Server answers from the same data.
	 */
	Store m_Store;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		StartApp.prepareHost();
		BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.getDataSource().getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * Returns only once m_IsInsuranceOpen is true, so every test starts from a screen that has
	 * already set that flag.
	 */
	static OrderFillActivity open() throws Exception {
		CoachSearchParams csp = new CoachSearchParams(GZ_SZ);
		// Searches one day ahead of today.
		csp.setDate(CoachActivityTest.daysAhead(1));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderFillActivity.class)
				.putExtra(OrderFillActivity.GO_COACH_SERACH_PARAM, csp);
		OrderFillActivity fill = Robolectric.buildActivity(OrderFillActivity.class, i).setup().get();
		Screens.waitFor(() -> fill.m_IsInsuranceOpen);
		return fill;
	}

	static TextView chooseCoach(Activity fill) {
		// The first child of v_coachs holds tv_chosecoach, which opens the coach picker and then
		// shows the chosen coach with its price, e.g. ending "/\t￥75".
		return (TextView) ((ViewGroup) fill.findViewById(R.id.v_coachs)).getChildAt(0).findViewById(R.id.tv_chosecoach);
	}

	/** 在班次页选第position个班次（特价在前：10:00、14:30、07:00、08:30…）回到订单 */
	static void coach(Activity fill, int position) throws Exception {
		chooseCoach(fill).performClick();
		Intent toCoach = shadowOf(fill).getNextStartedActivity();
		CoachActivity coach = Robolectric.buildActivity(CoachActivity.class, toCoach).setup().get();
		Screens.waitFor(() -> CoachActivityTest.coaches(coach).getCount() > 0);
		CoachActivityTest.click(coach, position);
		coach.findViewById(R.id.btn_enter).performClick();
		// No real activity switch happens here, so the picker's result intent is handed back to
		// the fill screen by hand.
		shadowOf(fill).receiveResult(toCoach, Activity.RESULT_OK, shadowOf(coach).getResultIntent());
		// The chosen row's departure time is read from the picker. The wait ends when the fill
		// screen's tv_time ends with that time, which shows the new coach has been applied.
		String time = CoachActivityTest.text(CoachActivityTest.row(coach, position), R.id.tv_time);
		Screens.waitFor(() -> ((TextView) fill.findViewById(R.id.tv_time)).getText().toString().endsWith(time));
	}

	/** 取票人：从常用取票人中选name，tickets张 */
	static void passenger(Activity fill, String name, int tickets) throws Exception {
		fill.findViewById(R.id.tv_fillpasseger).performClick();
		Intent toPassenger = shadowOf(fill).getNextStartedActivity();
		OrderAddpassengerActivity add = Robolectric.buildActivity(OrderAddpassengerActivity.class, toPassenger).setup().get();
		// The click is repeated on each poll until a dialog is showing, because an early click may
		// not yet open one.
		Screens.waitFor(() -> {
			add.findViewById(R.id.tv_frompasseger).performClick();
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		});
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
		int row = OrderInsuranceInfoActivityTest.index(lv, name);
		// Selects the row whose name matches; the row index serves as both position and id.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		// The chosen passenger brings the first ticket, so btn_add is pressed tickets - 1 times:
		// for 2 tickets, one press.
		for (int i = 1; i < tickets; i++) {
			add.findViewById(R.id.btn_add).performClick();
		}
		add.findViewById(R.id.v_headRight).performClick();
		// Checking that the screen is finishing confirms that the confirm press set a result
		// before it is handed back.
		assertTrue(add.isFinishing());
		shadowOf(fill).receiveResult(toPassenger, Activity.RESULT_OK, shadowOf(add).getResultIntent());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * 下单：两张07:00的票、两份5元保险、代金券5元和10元优惠券，合计150+10-5-10=145元；
	 * 服务端存下同样算出的订单，冻结代金券、锁定优惠券，然后打开订单页。
	 */
	@Test
	public void fillAndCreateOrder() throws Exception {
		OrderFillActivity fill = open();
		assertEquals(View.GONE, fill.findViewById(R.id.tv_fillinsuance).getVisibility());
		// Position 2 is the 07:00 coach, priced at 75 per ticket, as the "/\t￥75" ending checked
		// next confirms.
		coach(fill, 2);
		assertTrue(text(fill, R.id.tv_chosecoach).endsWith("/\t￥75"));
		passenger(fill, "林小红", 2);
		assertEquals("单程\tx\t2张\t\t修改取票人", text(fill, R.id.tv_fillpasseger));
		assertEquals("姓        名：林小红", CoachActivityTest.text(fill.findViewById(R.id.v_passegers), R.id.tv_name));
		// Two tickets at 75 give 150.
		assertEquals("￥150", text(fill, R.id.tv_amount));

		// 保险：5元，两位被保险人（取票人和另一位）
		assertEquals(View.VISIBLE, fill.findViewById(R.id.tv_fillinsuance).getVisibility());
		fill.findViewById(R.id.tv_fillinsuance).performClick();
		Intent toInsurance = shadowOf(fill).getNextStartedActivity();
		OrderInsuranceInfoActivity ins = Robolectric.buildActivity(OrderInsuranceInfoActivity.class, toInsurance).setup().get();
		RadioGroup types = (RadioGroup) ins.findViewById(R.id.rg_types);
		// Both insurance types load asynchronously. The second, clicked next, is the 5-yuan one
		// the later checks expect.
		Screens.waitFor(() -> types.getChildCount() == 2);
		types.getChildAt(1).performClick();
		// btn_add adds a second insured row. The first row is prefilled with the ticket
		// collector's name.
		ins.findViewById(R.id.btn_add).performClick();
		ViewGroup insured = (ViewGroup) ins.findViewById(R.id.gp_insurance);
		assertEquals("林小红", ((TextView) insured.getChildAt(0).findViewById(R.id.ed_name)).getText().toString());
		View second = insured.getChildAt(1);
		((TextView) second.findViewById(R.id.ed_name)).setText("陈明");
		((TextView) second.findViewById(R.id.ed_idcard)).setText("440106198503120023");
		((TextView) second.findViewById(R.id.ed_mobile)).setText("13912340001");
		ins.findViewById(R.id.v_headRight).performClick();
		assertTrue(ins.isFinishing());
		shadowOf(fill).receiveResult(toInsurance, Activity.RESULT_OK, shadowOf(ins).getResultIntent());
		assertTrue(text(fill, R.id.tv_fillinsuance).startsWith("保险:5元/份\tx\t2份"));
		// 150 plus two 5-yuan policies gives 160.
		assertEquals("￥160", text(fill, R.id.tv_amount));

		// 优惠：10元优惠券和5元代金券
		fill.findViewById(R.id.v_bill).performClick();
		Intent toCoupon = shadowOf(fill).getNextStartedActivity();
		OrderFillCouponActivity coupon = Robolectric.buildActivity(OrderFillCouponActivity.class, toCoupon).setup().get();
		Screens.waitFor(() -> coupon.findViewById(R.id.v_content).getVisibility() == View.VISIBLE);
		OrderFillCouponActivityTest.check(coupon, "10元");
		((TextView) coupon.findViewById(R.id.ed_usereremain)).setText("5");
		coupon.findViewById(R.id.v_headRight).performClick();
		assertTrue(coupon.isFinishing());
		shadowOf(fill).receiveResult(toCoupon, Activity.RESULT_OK, shadowOf(coupon).getResultIntent());
		// The total is polled rather than read at once, since the discount is applied after the
		// coupon result arrives.
		Screens.waitFor(() -> "￥145".equals(text(fill, R.id.tv_amount)));
		assertTrue(text(fill, R.id.tv_bill), text(fill, R.id.tv_bill).contains("使用代金券：5元"));

		fill.findViewById(R.id.tv_submit).performClick();
		// A one-element array lets the lambda keep the intent it found, because a lambda may only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		Screens.waitFor(() -> (next[0] = shadowOf(fill).getNextStartedActivity()) != null);
		assertEquals(OrderActivity.class.getName(), next[0].getComponent().getClassName());
		// The new order is found by the id carried in the "object" extra of the intent that opens
		// OrderActivity.
		JSONObject order = find(m_Store.table("orders"), "id", next[0].getStringExtra("object"));
		assertEquals(3, order.getInt("state"));
		// amount is the sum after discounts (145). total is the price before them: tickets plus
		// insurance, 160.
		assertEquals(145.0, order.getDouble("amount"), 0);
		assertEquals(160.0, order.getDouble("total"), 0);
		assertEquals("10100962", order.getString("insurance"));
		assertEquals(2, order.getJSONObject("go").getInt("count"));
		assertEquals(2, order.getJSONObject("go").getJSONArray("insured").length());
		assertEquals("林小红", order.getJSONObject("go").getJSONObject("passenger").getString("name"));
		// The user's voucher balance drops from 30 to 25 after 5 is used.
		assertEquals(25.0, find(m_Store.table("vouchers"), "owner", "u11").getDouble("available"), 0);
		assertEquals(2, find(m_Store.table("coupons"), "id", "cp00a1").getInt("status"));
	}

	/**
	 * 换了班次，选过的代金券作废：即使没有取到新的优惠，账单和合计也不再减去它。
	 */
	@Test
	public void anotherCoachDropsTheVoucher() throws Exception {
		OrderFillActivity fill = open();
		coach(fill, 2);
		passenger(fill, "林小红", 1);
		fill.findViewById(R.id.v_bill).performClick();
		Intent toCoupon = shadowOf(fill).getNextStartedActivity();
		OrderFillCouponActivity coupon = Robolectric.buildActivity(OrderFillCouponActivity.class, toCoupon).setup().get();
		Screens.waitFor(() -> coupon.findViewById(R.id.v_content).getVisibility() == View.VISIBLE);
		((TextView) coupon.findViewById(R.id.ed_usereremain)).setText("5");
		coupon.findViewById(R.id.v_headRight).performClick();
		shadowOf(fill).receiveResult(toCoupon, Activity.RESULT_OK, shadowOf(coupon).getResultIntent());
		// One 75-yuan ticket less the 5-yuan voucher gives 70.
		Screens.waitFor(() -> "￥70".equals(text(fill, R.id.tv_amount)));

		// getPromo now fails, so the new coach gets no discount from the Server. This shows the
		// old voucher is dropped even when nothing replaces it.
		m_Server.register("getPromo", (store, account, params) -> {
			throw new Failure(1, "优惠查询失败");
		});
		coach(fill, 3);
		assertFalse(text(fill, R.id.tv_bill), text(fill, R.id.tv_bill).contains("使用代金券："));
		// With no voucher left, the total equals the coach price shown at the end of
		// tv_chosecoach.
		assertTrue(text(fill, R.id.tv_chosecoach).endsWith(text(fill, R.id.tv_amount)));
	}

	/**
	 * 线粉的票价：线圈的线粉每张立减5元，合计和服务端的订单都减去。
	 */
	@Test
	public void fansPrice() throws Exception {
		// The Store is written under its own lock, as elsewhere in these tests, since the Server
		// may read it at the same time.
		synchronized (m_Store) {
			// Makes the logged-in account a fan of group g1, which earns 5 off per ticket.
			m_Store.table("fans").add(new JSONObject().put("account", LoginActivityTest.MOBILE).put("group", "g1"));
		}
		OrderFillActivity fill = open();
		coach(fill, 2);
		passenger(fill, "陈明", 2);
		// Two 75-yuan tickets, each 5 off: 150 - 10 = 140.
		Screens.waitFor(() -> "￥140".equals(text(fill, R.id.tv_amount)));
		assertTrue(text(fill, R.id.tv_bill), text(fill, R.id.tv_bill).contains("线粉立减5元/张"));
		fill.findViewById(R.id.tv_submit).performClick();
		Intent[] next = new Intent[1];
		Screens.waitFor(() -> (next[0] = shadowOf(fill).getNextStartedActivity()) != null);
		JSONObject order = find(m_Store.table("orders"), "id", next[0].getStringExtra("object"));
		assertEquals(140.0, order.getDouble("amount"), 0);
		assertEquals("线粉立减5元/张", order.getString("promo_msg"));
	}

	/**
	 * 下单的错误：没有取票人不下单；张数多于余票时服务端拒绝；调用失败时不下单，提交键仍可用。
	 */
	@Test
	public void orderErrors() throws Exception {
		OrderFillActivity fill = open();
		coach(fill, 3);
		// Submitting before any passenger is chosen fails at once with a toast.
		fill.findViewById(R.id.tv_submit).performClick();
		assertEquals("请填写取票人信息和购票数量", Screens.toast());

		// Position 3 is the 08:30 coach, which has only 2 seats left, so the Server refuses three
		// tickets.
		passenger(fill, "陈明", 3);
		fill.findViewById(R.id.tv_submit).performClick();
		Screens.waitFor(() -> "余票不足，该班次仅剩2张".equals(Screens.toast()));
		// After the refusal the submit button must be usable again.
		Screens.waitFor(() -> fill.findViewById(R.id.tv_submit).isEnabled());
		assertNull(shadowOf(fill).getNextStartedActivity());
		// The orders table still has its single row, so the refused submit stored nothing.
		assertEquals(1, m_Store.table("orders").size());

		// With the Server closed the submit call fails. The button must come back and no screen
		// may open.
		m_Server.close();
		fill.findViewById(R.id.tv_submit).performClick();
		Screens.waitFor(() -> fill.findViewById(R.id.tv_submit).isEnabled());
		assertNull(shadowOf(fill).getNextStartedActivity());
	}

	static JSONObject find(List<JSONObject> table, String key, String value) {
		// Iterates over a copy, so rows the Server adds meanwhile cannot disturb the loop; returns
		// the first row whose key matches, or null.
		for (JSONObject row : new ArrayList<JSONObject>(table)) {
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}
}
