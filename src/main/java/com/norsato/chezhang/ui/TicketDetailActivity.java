/*
 * Shows the tickets of one order as two switchable lists, outbound and return; the order is read
 * from the data source by the id in the intent's "object" extra. Two tab labels drive onClick,
 * which slides an underline bar with a cached animation, swaps the visible list and redraws the
 * coach panel for that leg. m_CurrIndex (0 outbound, 1 return) is the state these steps test and
 * update. Each ticket row hides its empty fields, draws a QR code cached by ticket number and
 * wires a share button that builds an SMS body. A new intent with needRefresh makes
 * UpdateOrderTask fetch the order again and rebuild the views.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.Ticket;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.Erweima;
import com.norsato.ui.app.PageHelp;

import java.util.Collections;
import java.util.List;

public class TicketDetailActivity extends FragmentBaseActivity implements
		View.OnClickListener {
	private List<Ticket> m_GoTickets, m_BackTickets;
	private ListView m_LvGTicket, m_LvBTicket;
	private TicketAdapter m_GoAdapter, m_BackAdapter;
	private TextView m_TvGoTrip, m_TvBackTrip, m_TvRouteName, m_TvDepartTime,
			m_TvOrderNumber, m_TvTranscationNumber;

	/**
	 * Same id as m_LvGTicket, so toggling this view's visibility shows or hides the outbound list
	 * itself.
	 */
	private View m_VContent;
	private Order m_Order;
	private String m_Oid;

	/**
	 * Text colours for the selected tab (col_Main) and the other tab (col_first).
	 */
	private int col_Main, col_first;

	private View m_VNavi, m_VCoachinfo, m_VTranslateBar;
	/**
	 * 0 for the outbound tab and 1 for return; it starts at 0, matching the bar's initial position
	 * at x 0.
	 */
	private int m_CurrIndex;
	/**
	 * Slide animations keyed by from*10+to, so each direction is built once and reused.
	 */
	private SparseArray<Animation> m_Anims = new SparseArray<Animation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_detail);
		initTicketService();
		m_VContent = findViewById(R.id.lv_go_trip_ticket);
		initHeader(R.string.ect_ticket, true);
		m_LvGTicket = (ListView) findViewById(R.id.lv_go_trip_ticket);
		m_LvBTicket = (ListView) findViewById(R.id.lv_back_trip_ticket);

		m_TvGoTrip = (TextView) findViewById(R.id.tv_go_trip);
		m_TvGoTrip.setOnClickListener(this);
		m_TvBackTrip = (TextView) findViewById(R.id.tv_back_trip);
		m_TvBackTrip.setOnClickListener(this);

		m_GoAdapter = new TicketAdapter();
		m_LvGTicket.setAdapter(m_GoAdapter);

		m_BackAdapter = new TicketAdapter();
		m_LvBTicket.setAdapter(m_BackAdapter);

		m_TvRouteName = (TextView) findViewById(R.id.tv_routename);
		m_TvDepartTime = (TextView) findViewById(R.id.tv_departtime);
		m_TvOrderNumber = (TextView) findViewById(R.id.tv_ordernumber);
		m_TvTranscationNumber = (TextView) findViewById(R.id.tv_trans_number);

		m_VCoachinfo = findViewById(R.id.v_coachinfo);

		m_Res = getResources();
		col_Main = m_Res.getColor(R.color.main_color);
		col_first = m_Res.getColor(R.color.col_first);

		m_VTranslateBar = findViewById(R.id.v_moveBar);
		DisplayMetrics metrics = getMetrics();
		// The bar is one tab wide, half the screen; a 1080-pixel-wide screen gives 540.
		int width = metrics.widthPixels / 2;
		ViewGroup.LayoutParams lp = m_VTranslateBar.getLayoutParams();
		lp.width = width;
		m_VTranslateBar.setLayoutParams(lp);
		m_VTranslateBar.setTag(0);

		m_Oid = getIntent().getStringExtra("object");
		m_Order = (Order) m_DataSource.getObject(m_Oid);
		// With no order the activity finishes right after the message, so initControls and the
		// lists are never filled.
		if (m_Order == null) {
			showmsg("订单数据丢失~");
			finish();
		} else {
			m_GoTickets = m_Order.getGoTickets();
			m_BackTickets = m_Order.getBackTickets();
			initControls();

		}
	}

	/**
	 * Changes only the list visibility, adapter data and tab colours; callers must move the bar
	 * and refresh the coach panel themselves.
	 */
	private void toggleView(boolean goTicket) {
		if (goTicket) {
			m_LvBTicket.setVisibility(View.GONE);
			m_VContent.setVisibility(View.VISIBLE);
			m_GoAdapter.setData(m_GoTickets);
			m_TvGoTrip.setTextColor(col_Main);
			m_TvBackTrip.setTextColor(col_first);
		} else {
			m_VContent.setVisibility(View.GONE);
			m_BackAdapter.setData(m_BackTickets);
			m_LvBTicket.setVisibility(View.VISIBLE);
			m_TvBackTrip.setTextColor(col_Main);
			m_TvGoTrip.setTextColor(col_first);
		}
	}

	private void moveBar(int to) {
		// Asking for the current index returns early, so the animation does not restart.
		int from = m_CurrIndex;
		if (from == to)
			return;
		m_CurrIndex = to;
		m_VTranslateBar.startAnimation(getAnimation(from, to));

	}

	private Animation getAnimation(int from, int to) {
		// Key examples: 0 to 1 gives 1 and 1 to 0 gives 10. With width 540, the 0-to-1 slide runs
		// from x 0 to 540 in 300 ms, and fillAfter keeps the bar there.
		int c = from * 10 + to;
		Animation anim = m_Anims.get(c);
		if (anim == null) {
			DisplayMetrics metrics = getMetrics();
			int width = metrics.widthPixels / 2;
			anim = new TranslateAnimation(from * width, to * width, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(300);
			anim.setInterpolator(AnimationUtils.loadInterpolator(this,
					android.R.anim.decelerate_interpolator));
			m_Anims.put(c, anim);
		}
		return anim;
	}

	private void initControls() {
		m_VNavi = findViewById(R.id.v_ticketdetail_navi);
		m_GoAdapter.setData(m_GoTickets);
		m_VContent.setVisibility(View.VISIBLE);
		// The tab strip appears only when the order has at least one return ticket; otherwise only
		// the outbound list is reachable.
		if (m_BackTickets == null || m_BackTickets.size() == 0) {
			m_VNavi.setVisibility(View.GONE);
		} else
			m_VNavi.setVisibility(View.VISIBLE);
		updateCoachView(m_Order.getGoCoach(), m_GoTickets);
	}

	private void updateCoachView(Coach coach, List<Ticket> tickets) {
		// 是否展示coach信息
		boolean needhide = coach == null || tickets == null || tickets.size() < 1 ? true
				: false;
		m_VCoachinfo.setVisibility(needhide ? View.GONE : View.VISIBLE);
		if (!needhide) {
			Ticket ticket = tickets.get(0);
			String routename = coach.getCoachName();
			m_TvRouteName.setText("班次：" + routename);
			// Without a flow-depart text the full depart time is shown; with one, only the date is
			// shown, followed by a tab and that text.
			if (Misc.isEmpty(coach.getFlowDepart()))
				m_TvDepartTime
						.setText("发车时间：" + PageHelp.formatLongTime(coach.getDepartTime()));
			else
				m_TvDepartTime.setText("发车时间：" + PageHelp.formatDate(coach.getDepartTime())
						+ "\t" + coach.getFlowDepart());
			m_TvOrderNumber.setText("订单号：" + m_Order.getOrderNumber());
			m_TvTranscationNumber.setText("交易号：" + ticket.getTransactionNumber());
			m_TvTranscationNumber
					.setVisibility(Misc.isEmpty(ticket.getTransactionNumber()) ? View.GONE
							: View.VISIBLE);
		}
	}

	public void onClick(View v) {
		if (v == m_TvGoTrip) {
			// Each tab acts only when the other one is current, so repeat taps on the selected tab
			// do nothing.
			if (m_CurrIndex == 1) {
				moveBar(0);
				toggleView(true);
				updateCoachView(m_Order.getGoCoach(), m_GoTickets);
			}

		} else if (v == m_TvBackTrip) {
			if (m_CurrIndex == 0) {
				moveBar(1);
				toggleView(false);
				updateCoachView(m_Order.getBackCoach(), m_BackTickets);
			}
		}
	}

	private class TicketAdapter extends BaseAdapter {

		/**
		 * Starts empty so getCount works before setData; a null list passed to setData keeps the
		 * previous list.
		 */
		private List<Ticket> tickets = Collections.emptyList();
		LayoutInflater inflater = getLayoutInflater();

		public void setData(List<Ticket> tickets) {
			if (tickets != null) {
				this.tickets = tickets;
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return tickets.size();
		}

		public Ticket getItem(int pos) {
			return tickets.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convetView, ViewGroup par) {
			final String ticketno = tickets.get(pos).getTicketNum();
			// Every "null" substring is removed, so a number that renders as "null" becomes empty,
			// and that empty value hides the serial row and the QR image below.
			final String qrcode = Misc.toString(tickets.get(pos).getNumber())
					.replace("null", "");
			final String seatno = String.valueOf(tickets.get(pos).getSeatNum());
			final String psw = String.valueOf(tickets.get(pos).getPassword());
			final String entrance = tickets.get(pos).getEntrance();
			final String cardNum = tickets.get(pos).getCardNum();
			final String password = tickets.get(pos).getPassword();
			final String status = tickets.get(pos).getShowStatus();

			Holder hold;
			// A recycled row reuses the Holder stored in its tag instead of looking up the child
			// views again.
			if (convetView == null) {
				convetView = inflater.inflate(R.layout.ticket_detail_item, null);
				hold = new Holder();
				hold.ticketno = (TextView) convetView
						.findViewById(R.id.tv_ticketno);
				hold.seatno = (TextView) convetView.findViewById(R.id.tv_seatno);
				hold.share = convetView.findViewById(R.id.btn_item_share);
				hold.status = (TextView) convetView.findViewById(R.id.tv_status);
				hold.qrcode = (TextView) convetView.findViewById(R.id.tv_qrcode);
				hold.img = (ImageView) convetView.findViewById(R.id.imv_item_img);
				hold.entrance = (TextView) convetView
						.findViewById(R.id.tv_entrance);

				hold.cardNum = (TextView) convetView
						.findViewById(R.id.tv_card_num);
				hold.password = (TextView) convetView
						.findViewById(R.id.tv_password);
				hold.canshare = convetView.findViewById(R.id.tv_canshare);
				hold.index = (TextView) convetView.findViewById(R.id.tv_index);
				convetView.setTag(hold);
			} else {
				hold = (Holder) convetView.getTag();
			}
			hold.ticketno.setText("电子票号：" + ticketno);
			hold.seatno.setText("座位号：" + seatno);
			// Seats are hidden for tejia coaches; which leg's coach is checked depends on whether
			// this adapter's list is the same object as m_GoTickets or m_BackTickets.
			final boolean hideSeat = ((tickets == m_GoTickets && m_Order.getGoCoach()
					.isTejia())
					|| (tickets == m_BackTickets
							&& m_Order.getBackCoach() != null && m_Order
							.getBackCoach().isTejia()));
			hold.seatno.setVisibility(hideSeat ? View.GONE : View.VISIBLE);
			hold.canshare.setVisibility(View.VISIBLE);
			hold.qrcode.setText("车票串号：" + qrcode);
			hold.status.setText("状态：" + status);
			hold.cardNum.setText("证件号：" + cardNum);
			hold.password.setText("取票密码：" + password);
			if (Misc.isEmpty(cardNum))
				hold.cardNum.setVisibility(View.GONE);
			else
				hold.cardNum.setVisibility(View.VISIBLE);
			hold.index.setText("第" + (pos + 1) + "张");
			hold.qrcode.setVisibility(Misc.isEmpty(qrcode) ? View.GONE
					: View.VISIBLE);
			hold.password.setVisibility(Misc.isEmpty(password) ? View.GONE
					: View.VISIBLE);

			hold.share.setVisibility(View.INVISIBLE);
			hold.share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String content = "电子票号：" + ticketno
							+ ((hideSeat) ? "" : "\n座位号：" + seatno)
							+ (Misc.isEmpty(psw) ? "" : "\n取票密码：" + psw)
							+ (Misc.isEmpty(entrance) ? "" : "\n检票口：" + entrance)
							+(!Misc.isEmpty(qrcode)&&qrcode.length()<24?"\n车票串号：" + qrcode:"")
							+ (Misc.isEmpty(cardNum) ? "" : "\n证件号：" + cardNum);
					sendmsg(content);
				}
			});

			// QR bitmaps are cached under the ticket number, while the code encodes qrcode; a
			// cache hit skips building a new 500x500 image.
			Bitmap bmp = getCache(ticketno);
			if (bmp == null) {
				bmp = Erweima.createQRImage(qrcode, 500, 500);
				putCache(ticketno, bmp);
			}
			hold.img.setImageBitmap(bmp);
			// The QR image is hidden when the serial number is empty or when the seat is hidden.
			hold.img.setVisibility((Misc.isEmpty(qrcode) || hideSeat) ? View.GONE
					: View.VISIBLE);
			if (Misc.isEmpty(entrance))
				hold.entrance.setVisibility(View.GONE);
			else {
				hold.entrance.setVisibility(View.VISIBLE);
				hold.entrance.setText("检票口：" + entrance);
			}
			return convetView;
		}
	}

	private class Holder {
		TextView ticketno, seatno, status, qrcode, entrance;
		View share, canshare;
		ImageView img;

		TextView index, cardNum, password;
	}

	/**
	 * Fetches the order again in the background using m_Order's remote id; the Boolean tells
	 * whether an order came back.
	 */
	private class UpdateOrderTask extends
			FragmentBaseActivity.AbstractAsyncTask<Order, Integer> {

		private Order order;

		public UpdateOrderTask() {
			super(TicketDetailActivity.this, null, false, true);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Order... Orders) {
			// The remote id is read from the m_Order held when the task runs, which onNewIntent
			// may have just replaced.
			order = m_TicketService.updateOrderdata(m_Order
					.getPersistenceId().getRemoteId());
			return order != null ? true : false;
		}

		protected void onSuccess() {
			// Replaces the order with the fetched one, flushes it and rebuilds the lists and coach
			// view from it. On the return tab, that tab's list and coach are shown again.
			m_Order = order;
			Order.orderFlush(m_Order);
			m_GoTickets = m_Order.getGoTickets();
			m_BackTickets = m_Order.getBackTickets();
			initControls();
			if (m_CurrIndex == 1) {
				toggleView(false);
				updateCoachView(m_Order.getBackCoach(), m_BackTickets);
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only intents with needRefresh set trigger a refresh. A matching order id also shows the
		// payment success notice; another id makes that order the one held.
		if (intent == null || !intent.getBooleanExtra("needRefresh", false))
			return;
		String oid = Misc.toString(intent.getStringExtra("object"));
		if (oid.equals(m_Oid))
			showmsg("支付成功");
		else {
			m_Oid = oid;
			m_Order = (Order) m_DataSource.getObject(m_Oid);
		}
		// The refresh starts only when hasNoNet returns false; otherwise the possibly switched
		// m_Order stays as read from the data source.
		if (!hasNoNet())
			new UpdateOrderTask().execute(m_Order);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void sendmsg(String content) {
		// An smsto: URI without a number opens a compose screen with sms_body prefilled, and the
		// user picks the recipient.
		Uri smsToUri = Uri.parse("smsto:");
		Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		mIntent.putExtra("sms_body", content);
		startActivity(mIntent);
	}

}
