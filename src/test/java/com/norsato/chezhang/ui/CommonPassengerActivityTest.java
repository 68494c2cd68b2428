/*
 * Logs in as the seeded user and drives the passenger list, add and edit screens with Robolectric,
 * checking both what the screens show and what the server's passengers table holds. Each test
 * opens the list and waits for the two seeded rows. It then follows each started intent into the
 * next screen. Results are handed back with receiveResult so the list or detail screen refreshes.
 * The helpers read the store while holding its monitor, and name lists are compared as ordered
 * lists, so the list must keep the store's order.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.user.UsualPassenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 常用乘客：登录的用户（种子的13912340001，两个乘客）看、添加、修改和删除乘客。
 */
@RunWith(RobolectricTestRunner.class)
public class CommonPassengerActivityTest extends LoggedInTest {

	/**
	 * 列表来自服务端；身份证号、手机号不对时不添加，对时服务端添加并回到列表。
	 */
	@Test
	public void addPassenger() throws Exception {
		CommonPassengerActivity list = LoginActivityTest.open(CommonPassengerActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.lv_compassenger);
		// The list fills after setup returns, so wait until both seeded passengers are in the
		// adapter before reading it.
		Screens.waitFor(() -> lv.getCount() == 2);
		// Store order and list order are compared with equals, so a reordered list fails here.
		assertEquals(names("u11"), names(lv));

		list.findViewById(R.id.btn_addpassenger).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		AddPassengerActivity add = LoginActivityTest.open(AddPassengerActivity.class, next);
		LoginActivityTest.type(add, R.id.et_name, "王强");
		LoginActivityTest.type(add, R.id.et_idcard, "441900197801010093");
		LoginActivityTest.type(add, R.id.et_phone, "13611112222");
		add.findViewById(R.id.v_headRight).performClick();
		// The first id card number is refused before anything reaches the server; the next one
		// differs only in its last character and passes.
		assertEquals("请输入正确的身份证号", LoginActivityTest.toastText());
		LoginActivityTest.type(add, R.id.et_idcard, "441900197801010094");
		// Ten digits, one short of a mobile number, so this save is refused with the phone message
		// instead.
		LoginActivityTest.type(add, R.id.et_phone, "1361111222");
		add.findViewById(R.id.v_headRight).performClick();
		assertEquals("请输入正确的手机号码", LoginActivityTest.toastText());
		// Both refused saves left the server with only the two seeded rows.
		assertEquals(2, passengers("u11").size());

		LoginActivityTest.type(add, R.id.et_phone, "13611112222");
		add.findViewById(R.id.v_headRight).performClick();
		// The accepted save goes to the server and the screen closes only when that finishes, so
		// wait before reading the store.
		Screens.waitFor(add::isFinishing);
		List<JSONObject> stored = passengers("u11");
		assertEquals(3, stored.size());
		// The new row is appended after the two seeded ones, so it sits at index 2.
		assertEquals("441900197801010094", stored.get(2).getString("id_card"));

		// Without RESULT_OK for the add intent the list does not reload and would stay at two
		// rows.
		shadowOf(list).receiveResult(next, Activity.RESULT_OK, null);
		Screens.waitFor(() -> lv.getCount() == 3);
		assertTrue(names(lv).contains("王强"));
	}

	/**
	 * 修改乘客的手机号，再删除这个乘客：服务端和本地都改了、删了。
	 */
	@Test
	public void editAndRemovePassenger() throws Exception {
		CommonPassengerActivity list = LoginActivityTest.open(CommonPassengerActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.lv_compassenger);
		Screens.waitFor(() -> lv.getCount() == 2);
		// Locate the row by name so the test does not depend on its position.
		int row = names(lv).indexOf("林小红");
		lv.performItemClick(lv.getChildAt(row), row, row);
		EditPassengerActivity edit = LoginActivityTest.open(EditPassengerActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("440304199207180040", LoginActivityTest.text(edit, R.id.et_idcard));

		edit.findViewById(R.id.btn_editpassenger).performClick();
		Intent toEdit = shadowOf(edit).getNextStartedActivity();
		AddPassengerActivity change = LoginActivityTest.open(AddPassengerActivity.class, toEdit);
		LoginActivityTest.type(change, R.id.et_phone, "13788889999");
		change.findViewById(R.id.v_headRight).performClick();
		Screens.waitFor(change::isFinishing);
		assertEquals("13788889999", find("p12").getString("mobile"));
		// Handing the edit screen's result intent back lets the detail screen show the new number,
		// checked on the next line.
		shadowOf(edit).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(change).getResultIntent());
		assertEquals("13788889999", LoginActivityTest.text(edit, R.id.et_phone));

		edit.findViewById(R.id.v_headRight).performClick();
		// Deletion asks first; the dialog must be confirmed before the screen can finish.
		Screens.confirmDialog();
		Screens.waitFor(edit::isFinishing);
		assertNull(find("p12"));
		// The locally persisted passenger under this key is gone too, not only the server row.
		assertNull(m_DataSource.getPersister(UsualPassenger.class).get("p12@UsualPassenger@p12"));
		assertFalse(names("u11").contains("林小红"));
	}

	/**
	 * Collects one owner's rows in table order; the returned objects are the ones the store's
	 * table yields, read while holding the store's monitor.
	 */
	List<JSONObject> passengers(String owner) {
		List<JSONObject> ls = new ArrayList<JSONObject>();
		synchronized (m_Store) {
			for (JSONObject p : m_Store.table("passengers")) {
				if (owner.equals(p.optString("owner"))) {
					ls.add(p);
				}
			}
		}
		return ls;
	}

	/**
	 * Returns the first row with this id, or null when none matches; callers use null to prove a
	 * deletion.
	 */
	JSONObject find(String id) {
		synchronized (m_Store) {
			for (JSONObject p : m_Store.table("passengers")) {
				if (id.equals(p.optString("id"))) {
					return p;
				}
			}
		}
		return null;
	}

	List<String> names(String owner) {
		List<String> ls = new ArrayList<String>();
		for (JSONObject p : passengers(owner)) {
			ls.add(p.optString("name"));
		}
		return ls;
	}

	/**
	 * Each adapter item is cast to a Map and read by its "name" key, so items of another type
	 * would throw.
	 */
	static List<String> names(ListView lv) {
		List<String> ls = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			ls.add((String) ((Map<?, ?>) lv.getItemAtPosition(i)).get("name"));
		}
		return ls;
	}
}
