/*
 * Pays for a tomorrow 07:00 order on r1, starts the reminder service so it sets an alarm, then
 * fires that alarm's PendingIntent and opens the screen the receiver started. The reminder text,
 * the stored consult talks and the order page opened by the confirm button are checked. The awoke
 * toggle lives in PageHelp's static state, so tearDown turns it back on for other tests.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ui.background.AwokeService;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * 发车提醒：支付后提醒服务为待出行的订单定闹钟（发车前1小时，action.awoke）；闹钟响时接收者打开提醒页，显示行程，
 * 点“查看”打开订单；提醒时消息中有目的地天气和点评邀请。关掉提醒后闹钟响了也不提醒。
 */
@RunWith(RobolectricTestRunner.class)
public class AwokeActivityTest extends LoggedInTest {

	@After
	@Override
	public void tearDown() {
		// PageHelp记着设置（静态的），别的测试要的是默认的开
		PageHelp.setToggleAwoke(RuntimeEnvironment.getApplication(), true);
		super.tearDown();
	}

	static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** 支付后（订单页那样）启动提醒服务立即更新，等闹钟定好 */
	static ScheduledAlarm remind() throws Exception {
		// The updaterightnow extra asks the service to schedule at once instead of on its own
		// timing.
		Intent update = new Intent(RuntimeEnvironment.getApplication(), AwokeService.class).putExtra("updaterightnow", true);
		Robolectric.buildService(AwokeService.class, update).create().startCommand(0, 1);
		// peek leaves the alarm in place during the wait; get then removes it and returns it.
		Screens.waitFor(() -> shadowOf(alarms()).peekNextScheduledAlarm() != null);
		return shadowOf(alarms()).getNextScheduledAlarm();
	}

	/** 闹钟响：广播交给接收者，接收者打开的提醒页 */
	static AwokeActivity ring(ScheduledAlarm alarm) throws Exception {
		// Sending the alarm's PendingIntent delivers the broadcast. Idling the main looper lets
		// the receiver run and start the reminder screen on the application.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AwokeActivity.class.getName(), shown.getComponent().getClassName());
		return Robolectric.buildActivity(AwokeActivity.class, shown).setup().get();
	}

	List<String> talks() {
		List<String> ls = new ArrayList<String>();
		// The 1=1 condition matches every stored ConsultTalk.
		for (ConsultTalk t : AbstractResultPage.toList(m_DataSource.getPersister(ConsultTalk.class).search("1=1"), -1)) {
			ls.add(t.getContent());
		}
		return ls;
	}

	/**
	 * 明天07:00的票：闹钟定在06:00，响时提醒页显示起止站和发车时间，消息中有深圳的天气和点评邀请；点“查看”打开订单页。
	 */
	@Test
	public void departureReminder() throws Exception {
		Order order = ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		ScheduledAlarm alarm = remind();
		// The trigger is the departure time minus 3600 × 1000 ms, so a 07:00 departure rings at
		// 06:00.
		assertEquals(order.getGoCoach().getDepartTime().getTime() - 3600 * 1000L, alarm.triggerAtTime);
		assertEquals("action.awoke", shadowOf(alarm.operation).getSavedIntent().getAction());

		AwokeActivity a = ring(alarm);
		String trip = "广州汽车客运站-罗湖汽车站\n" + PageHelp.formatLongTime(order.getGoCoach().getDepartTime()) + "发车";
		Screens.waitFor(() -> trip.equals(OrderActivityTest.dialogText()));
		// Exactly two talks are expected, the weather line and the review invitation, and their
		// order in the table is not relied on.
		Screens.waitFor(() -> talks().size() == 2);
		assertTrue(talks().contains("深圳天气：多云转晴，22～28℃，东南风3级，出行记得防晒"));
		assertTrue(talks().get(0).contains("即将发车，点击本条信息即可开始进行坐车点评")
				|| talks().get(1).contains("即将发车，点击本条信息即可开始进行坐车点评"));

		Screens.confirmDialog();
		assertTrue(a.isFinishing());
		// Confirming finishes the reminder and opens the order page with the order's remote id in
		// the object extra.
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(order.getPersistenceId().getRemoteId(), opened.getStringExtra("object"));
	}

	/**
	 * 设置中关掉了发车提醒：闹钟照定，响时提醒页不显示就关闭。
	 */
	@Test
	public void reminderSwitchedOff() throws Exception {
		ElectronicTicketActivityTest.paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		PageHelp.setToggleAwoke(RuntimeEnvironment.getApplication(), false);
		// The alarm is still scheduled and still fires with the toggle off. The screen it starts
		// finishes at once and never shows a dialog.
		AwokeActivity a = ring(remind());
		assertTrue(a.isFinishing());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
