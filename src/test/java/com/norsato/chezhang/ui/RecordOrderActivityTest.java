/*
 * Drives the screen for recording a trip booked by phone; the route name comes in the "route"
 * extra. Without a login the screen asks for one and closes when that is cancelled. With a login,
 * the save button is pressed after each step, checking the toasts for a missing date, a missing
 * time and a time in the past. Then a later date is saved, and the one stored BookOrder is
 * compared with it to the minute.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ui.background.AwokeService;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.server.Server;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * 记录电话订的票：要登录；日期和时间都选了、不早于现在才记下，记下后提醒服务更新。
 */
@RunWith(RobolectricTestRunner.class)
public class RecordOrderActivityTest {

	static ActivityController<RecordOrderActivity> open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RecordOrderActivity.class).putExtra("route",
				"广州汽车客运站→佛山汽车站");
		return Robolectric.buildActivity(RecordOrderActivity.class, i).setup();
	}

	@Test
	public void withoutLoginTheScreenCloses() {
		RecordOrderActivity a = open().get();
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Cancelling the login result must close the screen.
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aTripAfterNowIsRecorded() throws Exception {
		Server.start();
		DataSource ds = ((BuyApplication) RuntimeEnvironment.getApplication()).getDataSource();
		assertTrue(ds.getService(SystemService.class).login(LoginActivityTest.MOBILE, "pass1234", "1", null));
		RecordOrderActivity a = open().get();
		TextView date = (TextView) a.findViewById(R.id.et_record_date);
		TextView time = (TextView) a.findViewById(R.id.et_record_time);

		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("请选择日期", Screens.toast());

		// 选日期、时间（对话框的确定键交给界面的监听）
		Calendar c = Calendar.getInstance();
		// 09:30 yesterday is always earlier than now, whatever time the test runs.
		c.add(Calendar.DAY_OF_MONTH, -1);
		date.performClick();
		// Calendar.MONTH counts from zero and is passed on unchanged, as the date picker callback
		// does.
		a.onDateSet(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("请选择时间", Screens.toast());
		time.performClick();
		a.onTimeSet(9, 30);
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("选择的时间不能早于当前时间", Screens.toast());
		assertFalse(a.isFinishing());

		// Two days after yesterday is tomorrow, so 09:30 is now in the future.
		c.add(Calendar.DAY_OF_MONTH, 2);
		a.onDateSet(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		a.findViewById(R.id.v_headRight).performClick();
		assertEquals("记录成功", Screens.toast());
		assertTrue(a.isFinishing());
		assertEquals(AwokeService.class.getName(),
				shadowOf(a).getNextStartedService().getComponent().getClassName());
		// The condition 1=1 matches every stored BookOrder.
		List<BookOrder> orders = AbstractResultPage.toList(ds.getPersister(BookOrder.class).search("1=1"), -1);
		assertEquals(1, orders.size());
		BookOrder order = orders.get(0);
		assertEquals("广州汽车客运站→佛山汽车站", order.getCoachName());
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		// Both times are compared in whole minutes, because the calendar still holds the seconds
		// and milliseconds from getInstance.
		assertEquals(c.getTimeInMillis() / 60000, order.getDepartTime().getTime() / 60000);
	}
}
