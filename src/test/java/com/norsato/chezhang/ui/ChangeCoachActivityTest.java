/*
 * Drives coach rebooking against the fake server's store. A paid order is seeded, and the order
 * page's change button starts ChangeCoachActivity for a result. The request code is kept so the
 * test can feed the result back to the order page afterwards. A coach is chosen and confirmed; the
 * orders table is then read directly to see whether the server swapped the coach and reissued
 * tickets, or, in the sold-out case, left the order unchanged.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Order;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * 改签：订单页的“改签”打开同一起止站当天的其他班次（不含原班次、票价不高于原班次），选一个确认后服务端换班次、重新出票，
 * 订单页刷新后不能再改签；不选班次、改到售罄的班次时不成。
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeCoachActivityTest extends LoggedInTest {

	/** 订单页打开改签时的请求码 */
	int m_RequestCode;

	/**
	 * Reads the for-result intent rather than a plain started one, because its request code must
	 * later be replayed into onActivityResult.
	 */
	ChangeCoachActivity open(ActivityController<OrderActivity> order) throws Exception {
		order.get().findViewById(R.id.tv_change).performClick();
		ShadowActivity.IntentForResult i = shadowOf(order.get()).getNextStartedActivityForResult();
		m_RequestCode = i.requestCode;
		ChangeCoachActivity a = Robolectric.buildActivity(ChangeCoachActivity.class, i.intent).setup().get();
		// Returns only once the list has rows, so callers may index it straight away.
		Screens.waitFor(() -> coaches(a).getCount() > 0);
		return a;
	}

	static ListAdapter coaches(Activity a) {
		return ((ListView) a.findViewById(R.id.lv_changecoach)).getAdapter();
	}

	static List<String> times(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_changecoach);
		List<String> ls = new ArrayList<String>();
		// Each row is rendered with getView against the list, so the times are the text the
		// adapter shows, such as 12:00.
		for (int i = 0; i < coaches(a).getCount(); i++) {
			ls.add(OrderActivityTest.text(coaches(a).getView(i, null, lv), R.id.tv_time));
		}
		return ls;
	}

	/** 选发车时刻为hhmm的班次，点“确定改签”，在提示框中确认 */
	static void change(ChangeCoachActivity a, String hhmm) {
		ListView lv = (ListView) a.findViewById(R.id.lv_changecoach);
		// hhmm must be one of the listed times; indexOf gives -1 otherwise.
		int i = times(a).indexOf(hhmm);
		lv.performItemClick(coaches(a).getView(i, null, lv), i, i);
		a.findViewById(R.id.btn_enter).performClick();
		// The change request is sent only after the confirmation dialog is accepted.
		Screens.confirmDialog();
	}

	/**
	 * 明天07:00的票改签为12:00：改签后车票是12:00班次的，订单页刷新后显示新班次、没有“改签”。
	 */
	@Test
	public void changeToAnotherCoach() throws Exception {
		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		ActivityController<OrderActivity> o = OrderActivityTest.open(order);
		assertEquals(View.VISIBLE, o.get().findViewById(R.id.tv_change).getVisibility());
		ChangeCoachActivity a = open(o);
		// Six coaches remain: the day's seven seeded departures minus the original 07:00.
		assertEquals(6, coaches(a).getCount());
		assertTrue(!times(a).contains("07:00") && times(a).contains("12:00"));

		// Confirming with no coach selected only shows a prompt and sends nothing.
		a.findViewById(R.id.btn_enter).performClick();
		assertEquals("请选择班次", Screens.toast());
		change(a, "12:00");
		Screens.waitFor(a::isFinishing);
		assertEquals("申请改签成功", Screens.toast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The server record is read directly. A coach id ending in 1200 and a first ticket
		// containing the new coach number GS1200 confirm the swap.
		JSONObject go = OrderFillActivityTest.find(m_Store.table("orders"), "id", order.getPersistenceId().getRemoteId())
				.getJSONObject("go");
		assertTrue(go.getString("coach").endsWith("1200"));
		assertTrue(go.getJSONArray("tickets").getString(0).contains("|GS1200-1|"));

		// The two activities are not linked in the test, so the result is delivered by hand with
		// the saved request code; the order page then reloads.
		o.get().onActivityResult(m_RequestCode, Activity.RESULT_OK, null);
		Screens.waitFor(() -> OrderActivityTest.text(((ViewGroup) o.get().findViewById(R.id.v_coaches)).getChildAt(0),
				R.id.tv_departtime).contains("12:00"));
		// Once the order has been changed, the change button is hidden.
		assertEquals(View.GONE, o.get().findViewById(R.id.tv_change).getVisibility());
	}

	/**
	 * 改到售罄的19:30班次：服务端拒绝，提示失败，页面不关，订单还是原班次。
	 */
	@Test
	public void soldOutCoachRefused() throws Exception {
		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		ChangeCoachActivity a = open(OrderActivityTest.open(order));
		change(a, "19:30");
		// The refusal arrives asynchronously, so the failure toast is awaited rather than read at
		// once.
		Screens.waitFor(() -> "申请改签失败".equals(LoginActivityTest.toastText()));
		// The page stays open, and the stored order still ends in 0700.
		assertTrue(!a.isFinishing());
		assertTrue(OrderFillActivityTest.find(m_Store.table("orders"), "id", order.getPersistenceId().getRemoteId())
				.getJSONObject("go").getString("coach").endsWith("0700"));
	}
}
