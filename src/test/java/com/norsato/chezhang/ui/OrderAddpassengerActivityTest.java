/*
 * Checks the screen where the ticket collector and ticket count are entered for an order. It is
 * opened as if from the order-fill screen with one ticket. Saving checks the ID card, returns the
 * collector and count as result extras, and stores the collector on the server as a frequent
 * passenger, which the next open prefills. The second test starts logged out, so the
 * frequent-collector link first asks for login.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.UserService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 取票人和购票数量：新的取票人检查后带回订单并存为常用乘客，下次打开时已填好；张数在1到5之间。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderAddpassengerActivityTest {
	Server m_Server;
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
	 * The ticket count of 1 and the caller's class name are the extras the order-fill screen
	 * passes.
	 */
	static OrderAddpassengerActivity open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderAddpassengerActivity.class)
				.putExtra("ticketnumber", 1).putExtra("from", OrderFillActivity.class.getName());
		return Robolectric.buildActivity(OrderAddpassengerActivity.class, i).setup().get();
	}

	@Test
	public void newCollectorAndTicketCount() throws Exception {
		OrderAddpassengerActivity add = open();
		LoginActivityTest.type(add, R.id.ed_name, "王强");
		LoginActivityTest.type(add, R.id.ed_idcard, "441900197801010093");
		LoginActivityTest.type(add, R.id.ed_mobile, "13611112222");
		add.findViewById(R.id.v_headRight).performClick();
		// The first ID number fails the screen's check. A toast is shown and the screen stays
		// open.
		Screens.waitFor(() -> "再仔细检查一下身份证有没有写错吧".equals(LoginActivityTest.toastText()));
		assertFalse(add.isFinishing());

		LoginActivityTest.type(add, R.id.ed_idcard, "441900197801010094");
		// Six presses from 1 would reach 7, but the count stops at 5.
		for (int i = 0; i < 6; i++) {
			add.findViewById(R.id.btn_add).performClick();
		}
		assertEquals("5", LoginActivityTest.text(add, R.id.ed_num));
		// One press down leaves 4, which comes back as the "ticketnumber" extra.
		add.findViewById(R.id.btn_reduce).performClick();
		add.findViewById(R.id.v_headRight).performClick();
		assertTrue(add.isFinishing());
		Intent result = shadowOf(add).getResultIntent();
		assertEquals(4, result.getIntExtra("ticketnumber", 0));
		// The collector returns serialized under "object". Its toString joins name, mobile and ID
		// card with semicolons.
		OrderFillActivity.Passeger psg = (OrderFillActivity.Passeger) result.getSerializableExtra("object");
		assertEquals("王强;13611112222;441900197801010094", psg.toString());
		// The collector is saved on the server asynchronously, so the test waits for the row with
		// that ID card.
		Screens.waitFor(() -> OrderFillActivityTest.find(m_Store.table("passengers"), "id_card", "441900197801010094") != null);

		OrderAddpassengerActivity again = open();
		assertEquals("王强", ((TextView) again.findViewById(R.id.ed_name)).getText().toString());
		// The name is prefilled, but the count starts again from the extra's 1.
		assertEquals("1", LoginActivityTest.text(again, R.id.ed_num));
	}

	/** 没登录时点“常用取票人”先去登录，登录回来再点就列出账号里存过的取票人 */
	@Test
	public void savedCollectorsAfterLoggingIn() throws Exception {
		DataSource ds = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		ds.getService(SystemService.class).initUser(ds.getService(UserService.class).getSystemUser());
		OrderAddpassengerActivity add = open();
		add.findViewById(R.id.tv_frompasseger).performClick();
		Intent toLogin = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Login happens through the service. Then an OK result with no data is delivered, as a
		// finished login screen would send.
		assertTrue(ds.getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
		shadowOf(add).receiveResult(toLogin, Activity.RESULT_OK, null);
		// The saved collectors load after login, so the link is clicked repeatedly until their
		// dialog is showing.
		Screens.waitFor(() -> {
			add.findViewById(R.id.tv_frompasseger).performClick();
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		});
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
		// A non-negative index means the account's saved collector is listed.
		assertTrue(OrderInsuranceInfoActivityTest.index(lv, "陈明") >= 0);
	}
}
