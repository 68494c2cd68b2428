/*
 * Tests the electronic-ticket pager and ticket-detail screens on orders created through the app
 * against the server's store. paid places an order through TicketService, marks it paid in the
 * store, reloads it and saves it locally, so screens opened by local id can find it. Tests then
 * open those screens, check page texts, notice images and ticket states, change stored ticket
 * states and resend intents to check refresh, and cover a missing notice picture and an unknown
 * order.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.OrderParams;
import com.norsato.chezhang.ticket.TicketService;
import com.norsato.chezhang.user.User;
import com.norsato.scaleView.GestureImageView;
import com.norsato.server.Store;
import com.norsato.server.TicketHandlers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 电子票和车票详情：支付方通知后出了票的订单，每张票一页（座位号、检票口、二维码，点二维码放大），
 * 页上是服务端的取票须知图片；已检票的票盖章；订单找不到、取票须知取不到时的处理。
 */
@RunWith(RobolectricTestRunner.class)
public class ElectronicTicketActivityTest extends LoggedInTest {

	/**
	 * @return 在服务端下单（明天route线路hhmm的班次count张票，陈明取票）并由支付方通知已支付、存在本地的订单
	 */
	static Order paid(DataSource ds, Store store, String route, String hhmm, int count) throws Exception {
		// Outbound only, with count tickets for one passenger; the return leg stays unset.
		OrderParams op = new OrderParams();
		op.setGoCaoch(coach(ds, route, hhmm));
		op.setGoCount(count);
		op.setGoPassenger(OrderActivityTest.CHEN);
		return paid(ds, store, op);
	}

	static Order paid(DataSource ds, Store store, OrderParams op) throws Exception {
		TicketService ts = ds.getService(TicketService.class);
		// The remote id from createOrder is used both to mark payment and to reload the order.
		String id = ts.createOrder(op).getPersistenceId().getRemoteId();
		// Payment is written straight into the store with no payment screen; updateOrderdata then
		// fetches the paid order with its tickets.
		TicketHandlers.paid(store, id);
		Order order = ts.updateOrderdata(id);
		// The reloaded order is saved locally, because the screens look orders up by local id.
		Order.orderFlush(order);
		return order;
	}

	/** @return 明天route线路hhmm的班次 */
	static Coach coach(DataSource ds, String route, String hhmm) {
		CoachSearchParams csp = new CoachSearchParams(route);
		csp.setDate(CoachActivityTest.daysAhead(1));
		Coach found = null;
		for (Coach c : ds.getService(TicketService.class).loadCoaches(csp)) {
			// Coach ids end in hhmm, so "0700" picks the 07:00 coach; the last match wins and null
			// returns if none matches.
			if (c.getPersistenceId().getRemoteId().endsWith(hhmm)) {
				found = c;
			}
		}
		return found;
	}

	static Intent intent(Class<? extends Activity> screen, Order order) {
		// Screens get the local persistence id, not the remote one.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("object", order.getPersistenceId().getId());
	}

	/** @return 一页（页少，都已按顺序建好） */
	static View page(ElectronicTicketActivity a, int position) {
		// Relies on the pager having built every page in order, so the child index equals the
		// ticket index.
		return ((ViewPager) a.findViewById(R.id.vp_etickets)).getChildAt(position);
	}

	static Drawable notice(View page) {
		return ((ImageView) page.findViewById(R.id.iv_adimg)).getDrawable();
	}

	/**
	 * 订单页点“查看电子票”：两张票两页，取票须知图片是服务端的；点二维码放大；车票详情列出两张票。
	 */
	@Test
	public void ticketsOfAPaidOrder() throws Exception {
		Order order = paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 2);
		OrderActivity o = OrderActivityTest.open(order).get();
		((ViewGroup) o.findViewById(R.id.v_coaches)).getChildAt(0).findViewById(R.id.tv_orderticket).performClick();
		// The intent the order screen started is fed to a new activity, so what that intent
		// carries is checked too.
		ElectronicTicketActivity a = Robolectric.buildActivity(ElectronicTicketActivity.class,
				shadowOf(o).getNextStartedActivity()).setup().get();
		assertEquals("1/2", OrderActivityTest.title(a));
		View first = page(a, 0);
		assertEquals("广州汽车客运站", OrderActivityTest.text(first, R.id.tv_startname));
		assertEquals("往 罗湖汽车站", OrderActivityTest.text(first, R.id.tv_endname));
		assertEquals("1", OrderActivityTest.text(first, R.id.tv_seatnum));
		assertEquals("GS0700-1", OrderActivityTest.text(first, R.id.tv_eticketcode));
		assertEquals("3号检票口", OrderActivityTest.text(first, R.id.tv_ticket_entrance));
		assertEquals("GS0700班次", OrderActivityTest.text(first, R.id.tv_coach));
		assertEquals(View.GONE, first.findViewById(R.id.iv_hascheck).getVisibility());
		// The notice image loads asynchronously; until it arrives the view holds no bitmap.
		Screens.waitFor(() -> notice(first) instanceof BitmapDrawable);
		assertEquals(720, ((BitmapDrawable) notice(first)).getBitmap().getWidth());

		((ViewPager) a.findViewById(R.id.vp_etickets)).setCurrentItem(1);
		assertEquals("2/2", OrderActivityTest.title(a));
		assertEquals("GS0700-2", OrderActivityTest.text(page(a, 1), R.id.tv_eticketcode));
		page(a, 1).findViewById(R.id.iv_rqcode).performClick();
		// Clicking the QR code opens a dialog whose content view is a zoomable image view.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		assertTrue(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
				.getChildAt(0) instanceof GestureImageView);

		Activity d = Robolectric.buildActivity(TicketDetailActivity.class, intent(TicketDetailActivity.class, order)).setup().get();
		assertEquals("班次：广州—深圳罗湖", OrderActivityTest.text(d.getWindow().getDecorView(), R.id.tv_routename));
		assertEquals("订单号：" + order.getOrderNumber(), OrderActivityTest.text(d.getWindow().getDecorView(), R.id.tv_ordernumber));
		// Switching between legs is hidden for a one-way order.
		assertEquals(View.GONE, d.findViewById(R.id.v_ticketdetail_navi).getVisibility());
		ListView tickets = (ListView) d.findViewById(R.id.lv_go_trip_ticket);
		assertEquals(2, tickets.getAdapter().getCount());
		View second = tickets.getAdapter().getView(1, null, tickets);
		assertEquals("第2张", OrderActivityTest.text(second, R.id.tv_index));
		assertEquals("电子票号：GS0700-2", OrderActivityTest.text(second, R.id.tv_ticketno));
		assertEquals("状态：已确认", OrderActivityTest.text(second, R.id.tv_status));
	}

	/**
	 * 往返的订单在返程页刷新（支付后再打开）：仍是返程的票和班次，票的状态是刷新后的。
	 */
	@Test
	public void refreshOnTheReturnTab() throws Exception {
		OrderParams op = new OrderParams();
		op.setGoCaoch(coach(m_DataSource, CoachActivityTest.R1, "0700"));
		// The return leg is the 18:00 coach on route R2.
		Coach back = coach(m_DataSource, AppointmentActivityTest.R2, "1800");
		op.setBackCoach(back);
		op.setGoCount(1);
		op.setBackCount(1);
		op.setGoPassenger(OrderActivityTest.CHEN);
		op.setBackPassenger(OrderActivityTest.CHEN);
		Order order = paid(m_DataSource, m_Store, op);
		TicketDetailActivity d = Robolectric.buildActivity(TicketDetailActivity.class, intent(TicketDetailActivity.class, order)).setup().get();
		// The return tab is chosen before the refresh, and the refresh must keep it.
		d.findViewById(R.id.tv_back_trip).performClick();

		synchronized (m_Store) {
			// Ticket states are changed only in the server's order record, so only a refresh from
			// the server can show them.
			JSONObject leg = OrderFillActivityTest.find(m_Store.table("orders"), "id", order.getPersistenceId().getRemoteId()).getJSONObject("back");
			// 3：已检票
			leg.put("tickets", TicketHandlers.withState(leg.getJSONArray("tickets"), 3));
		}
		// needRefresh with the same local id makes the screen reload this order from the server.
		d.onNewIntent(new Intent().putExtra("needRefresh", true).putExtra("object", order.getPersistenceId().getId()));
		ListView tickets = (ListView) d.findViewById(R.id.lv_back_trip_ticket);
		Screens.waitFor(() -> tickets.getChildAt(0) != null
				&& "状态：已检票".equals(OrderActivityTest.text(tickets.getChildAt(0), R.id.tv_status)));
		// The go list stays hidden and the route title is the return coach's, so the tab survived
		// the refresh.
		assertEquals(View.GONE, d.findViewById(R.id.lv_go_trip_ticket).getVisibility());
		assertEquals("班次：" + back.getCoachName(), OrderActivityTest.text(d.getWindow().getDecorView(), R.id.tv_routename));
	}

	/**
	 * 刷新时带来另一个订单（支付后打开另一张订单）：显示并刷新的是那张订单。
	 */
	@Test
	public void refreshWithAnotherOrder() throws Exception {
		Order first = paid(m_DataSource, m_Store, CoachActivityTest.R1, "0700", 1);
		Order second = paid(m_DataSource, m_Store, AppointmentActivityTest.R2, "1800", 1);
		TicketDetailActivity d = Robolectric.buildActivity(TicketDetailActivity.class, intent(TicketDetailActivity.class, first)).setup().get();
		// The new intent names a different order, which must replace the one shown, not just
		// refresh the first.
		d.onNewIntent(new Intent().putExtra("needRefresh", true).putExtra("object", second.getPersistenceId().getId()));
		Screens.waitFor(() -> ("订单号：" + second.getOrderNumber())
				.equals(OrderActivityTest.text(d.getWindow().getDecorView(), R.id.tv_ordernumber)));
	}

	/**
	 * 已检票的票（种子中三月的订单）盖章；服务端没有取票须知时用默认的车票底图；订单不在本地时提示并关闭。
	 */
	@Test
	public void checkedTicketNoNoticeAndMissingOrder() throws Exception {
		User me = m_DataSource.getService(SystemService.class).getCurrentUser();
		// Index 0 of the refreshed order list is taken as the seeded order whose ticket is already
		// checked.
		Order march = me.updateOrders(true).get(0);
		// With no pictures on the server, the page falls back to the bundled ticket background.
		m_Store.table("pictures").clear();
		ElectronicTicketActivity a = Robolectric.buildActivity(ElectronicTicketActivity.class,
				intent(ElectronicTicketActivity.class, march)).setup().get();
		View first = page(a, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.iv_hascheck).getVisibility());
		Screens.waitFor(() -> notice(first) != null);
		assertEquals(R.drawable.bg_commonticket, shadowOf(notice(first)).getCreatedFromResId());

		Activity d = Robolectric.buildActivity(TicketDetailActivity.class, intent(TicketDetailActivity.class, march)).setup().get();
		ListView tickets = (ListView) d.findViewById(R.id.lv_go_trip_ticket);
		assertEquals("状态：已检票", OrderActivityTest.text(tickets.getAdapter().getView(0, null, tickets), R.id.tv_status));

		// An id that was never stored locally.
		Intent lost = new Intent(RuntimeEnvironment.getApplication(), ElectronicTicketActivity.class).putExtra("object",
				"o99@Order@o99");
		// The screen finishes during setup and shows a toast.
		assertTrue(Robolectric.buildActivity(ElectronicTicketActivity.class, lost).setup().get().isFinishing());
		assertEquals("订单数据丢失~", Screens.toast());
	}
}
