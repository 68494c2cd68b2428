/*
 * Robolectric test of the insurance page, opened with a holder for two tickets and one prefilled
 * insured person. It checks the type radio group loaded from the server, and adding rows up to the
 * ticket count. It checks the refusals for an empty row and for a duplicate id number. It fills a
 * row from the frequent-passenger dialog, then confirms and reads the serialized holder back. A
 * second page opened with that result shows that reducing to zero rows returns an empty insurance
 * list.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 保险：保费类型，被保险人不多于票数，每位都要填全、身份证号不重复，可从常用取票人填入；0人时不买保险。
 */
@RunWith(RobolectricTestRunner.class)
public class OrderInsuranceInfoActivityTest {
	/**
	 * Started before and closed after every test, like the other page tests that are not
	 * LoggedInTest subclasses.
	 */
	Server m_Server;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		StartApp.prepareHost();
		BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.getDataSource().getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	static String field(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void insuredPeople() throws Exception {
		// ticketNumber caps how many insured rows the page allows; the default person fills the
		// first row.
		OrderFillActivity.InsuranceHolder holder = new OrderFillActivity.InsuranceHolder();
		holder.ticketNumber = 2;
		holder.defaultInsurance = new OrderFillActivity.Passeger("陈明", "440106198503120023", "13912340001");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderInsuranceInfoActivity.class).putExtra("object", holder)
				.putExtra("from", OrderFillActivity.class.getName());
		OrderInsuranceInfoActivity a = Robolectric.buildActivity(OrderInsuranceInfoActivity.class, i).setup().get();
		RadioGroup types = (RadioGroup) a.findViewById(R.id.rg_types);
		// The types arrive from the server; the first, 2 yuan, is checked by default.
		Screens.waitFor(() -> types.getChildCount() == 2);
		assertEquals("2元", ((RadioButton) types.getChildAt(0)).getText().toString());
		assertTrue(((RadioButton) types.getChildAt(0)).isChecked());
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.gp_insurance);
		assertEquals("陈明", field(rows.getChildAt(0), R.id.ed_name));

		// Two clicks still give only 2 rows: the default row plus one. The second click is refused
		// because 2 tickets allow 2 insured people.
		a.findViewById(R.id.btn_add).performClick();
		a.findViewById(R.id.btn_add).performClick();
		assertEquals(2, rows.getChildCount());
		assertEquals("被保险人2:", field(rows.getChildAt(1), R.id.tv_name));
		// The second row is still empty, so confirm is refused with a toast.
		a.findViewById(R.id.v_headRight).performClick();
		Screens.waitFor(() -> "被保险人貌似漏掉了".equals(LoginActivityTest.toastText()));

		((TextView) rows.getChildAt(1).findViewById(R.id.ed_name)).setText("陈明明");
		((TextView) rows.getChildAt(1).findViewById(R.id.ed_idcard)).setText("440106198503120023");
		((TextView) rows.getChildAt(1).findViewById(R.id.ed_mobile)).setText("13912340009");
		a.findViewById(R.id.v_headRight).performClick();
		Screens.waitFor(() -> "亲，身份证号码重复了".equals(LoginActivityTest.toastText()));
		assertFalse(a.isFinishing());

		rows.getChildAt(1).findViewById(R.id.btn_addfrompasseger).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_list);
		// The dialog lists the frequent ticket holders; index finds the adapter row by the name
		// shown.
		int row = index(lv, "林小红");
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		assertEquals("440304199207180040", field(rows.getChildAt(1), R.id.ed_idcard));
		// Picking the second type makes the returned insuranceValue 5.
		types.getChildAt(1).performClick();
		a.findViewById(R.id.v_headRight).performClick();
		assertTrue(a.isFinishing());
		OrderFillActivity.InsuranceHolder result = (OrderFillActivity.InsuranceHolder) shadowOf(a).getResultIntent()
				.getSerializableExtra("object");
		assertEquals(5, result.insuranceValue);
		assertEquals("林小红", result.insurance.get(1).name);

		// Copies the original intent but swaps in the returned holder. The new page therefore
		// starts with the 2 rows just saved, and two reduce clicks bring it to 0.
		OrderInsuranceInfoActivity none = Robolectric.buildActivity(OrderInsuranceInfoActivity.class,
				new Intent(i).putExtra("object", result)).setup().get();
		Screens.waitFor(() -> ((RadioGroup) none.findViewById(R.id.rg_types)).getChildCount() == 2);
		none.findViewById(R.id.btn_reduce).performClick();
		none.findViewById(R.id.btn_reduce).performClick();
		none.findViewById(R.id.v_headRight).performClick();
		assertTrue(((OrderFillActivity.InsuranceHolder) shadowOf(none).getResultIntent().getSerializableExtra("object")).insurance
				.isEmpty());
	}

	/** @return 取票人列表中name的行 */
	static int index(ListView lv, String name) {
		// Each row is built fresh through getView and its name label compared. A missing name
		// throws an AssertionError that carries the name.
		for (int i = 0; i < lv.getCount(); i++) {
			if (name.equals(field(lv.getAdapter().getView(i, null, lv), R.id.tv_psg_name))) {
				return i;
			}
		}
		throw new AssertionError(name);
	}
}
