/*
 * Pays for orders through ElectronicTicketActivityTest.paid, opens the appointment screen from the
 * order page, and drives its calendar and time dialog. It then checks the result either in the
 * server's orders table or in the toast and finishing state. Route r2 allows appointments and r1
 * does not, so the same helpers show both the accepted path and the refused one.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Order;
import com.norsato.tern.util.Misc;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * 预约取票：天河客运站窗口取票的线路（r2）的订单可以预约，日历标出可预约的日子，点一天后在时间选择中选时段，提交后服务端记下；
 * 发车之后的时段被拒绝；不能预约的订单提示并关闭。
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentActivityTest extends LoggedInTest {
	/**
	 * The route text the paid helper takes: route id, start and end station ids, and the display
	 * name, separated by commas.
	 */
	static final String R2 = "r2,GisPortStation-2,GisPortStation-5,天河客运站→福田汽车站";

	/** 订单页点“预约取票”，等可预约的日历显示 */
	static AppointmentActivity open(Order order) throws Exception {
		// Goes through the order page's appoint button, so the appointment screen gets the same
		// intent the order page builds.
		OrderActivity o = OrderActivityTest.open(order).get();
		o.findViewById(R.id.tv_appoint).performClick();
		AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class, shadowOf(o).getNextStartedActivity())
				.setup().get();
		// Stops waiting when the screen has closed itself, as it does for refused orders, or when
		// the calendar has day cells.
		Screens.waitFor(() -> a.isFinishing() || !DatePickActivityTest.cells(a.getWindow().getDecorView(), new Date()).isEmpty());
		return a;
	}

	/** 在日历上点明天，在时间选择中从最早的时段往后拨hours个整点、minutes个半点，确定 */
	static void pick(AppointmentActivity a, int hours, int minutes) {
		DatePickActivityTest.click(a, DatePickActivityTest.days(1));
		Dialog d = ShadowDialog.getLatestDialog();
		ListView hour = (ListView) d.findViewById(R.id.lv_hour), minute = (ListView) d.findViewById(R.id.lv_min);
		// 点轮子上靠后的一行，轮子往后拨一格
		for (int i = 0; i < hours; i++) {
			// Each click moves the wheel one step. Two hour steps and one half-hour step from the
			// earliest slot give 10:30 in the tests below.
			hour.performItemClick(null, hour.getCount() - 1, 0);
		}
		for (int i = 0; i < minutes; i++) {
			minute.performItemClick(null, minute.getCount() - 1, 0);
		}
		d.findViewById(R.id.btn_enter).performClick();
	}

	/**
	 * Keeps the date from days(1) and sets only the hour and minute, so callers compare the result
	 * at minute precision.
	 */
	static Date tomorrowAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.setTime(DatePickActivityTest.days(1));
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	/**
	 * 明天18:00的车，预约明天10:30取票：订单页可预约，选好后显示所选时间，提交后“预约成功”，服务端记下预约的时间。
	 */
	@Test
	public void reserveATimeToTakeTheTickets() throws Exception {
		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, R2, "1800", 1);
		assertTrue(order.isCanReservate());
		AppointmentActivity a = open(order);
		assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
		// Before anything is picked, the label shows the default-time prefix; after a pick it
		// switches to the selected-time prefix.
		assertEquals("默认取票时间：", OrderActivityTest.text(a.getWindow().getDecorView(), R.id.tv_seletedtimepre));

		pick(a, 2, 1);
		assertEquals("已选取票时间：", OrderActivityTest.text(a.getWindow().getDecorView(), R.id.tv_seletedtimepre));
		assertTrue(OrderActivityTest.text(a.getWindow().getDecorView(), R.id.tv_seletedtime).endsWith("10:30"));
		a.findViewById(R.id.v_headRight).performClick();
		Screens.waitFor(a::isFinishing);
		assertEquals("预约成功", Screens.toast());
		String reserved = OrderFillActivityTest.find(m_Store.table("orders"), "id", order.getPersistenceId().getRemoteId())
				.getJSONObject("go").getString("reserved");
		// Both times are divided by 60000 so they are compared in whole minutes, ignoring seconds
		// in either value.
		assertEquals(tomorrowAt(10, 30).getTime() / 60000, Misc.parseDate(reserved).getTime() / 60000);
	}

	/**
	 * 明天09:10的车不能预约10:30取票，页面不关；广州汽车客运站自助取票的线路（r1）不能预约，提示后关闭。
	 */
	@Test
	public void refusedTimesAndOrders() throws Exception {
		Order early = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, R2, "0910", 1);
		AppointmentActivity a = open(early);
		pick(a, 2, 1);
		a.findViewById(R.id.v_headRight).performClick();
		// The rejection arrives as a toast because 10:30 is after the 09:10 departure, and the
		// screen stays open so another time can be picked.
		Screens.waitFor(() -> "取票时间须在发车之前".equals(LoginActivityTest.toastText()));
		assertTrue(!a.isFinishing());

		Order r1 = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		// An r1 order reaches the screen but is refused, so open returns once the screen is
		// finishing rather than waiting for the calendar.
		AppointmentActivity refused = open(r1);
		assertTrue(refused.isFinishing());
		assertEquals("预约信息有误", Screens.toast());
	}
}
