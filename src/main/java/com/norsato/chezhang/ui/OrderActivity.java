/*
 * Shows one ticket order and drives its payment. onCreate reads the order id from the intent.
 * updateOrder loads the order on a worker thread and posts it back to the UI thread, where m_Order
 * is set and updatePage rebuilds every section for the order's state. A pay button stores a
 * channel in m_PayType, and ProcessPayReady fetches a PayForm that gotoPay passes to the UnionPay,
 * Alipay or WeChat SDK. Each SDK's result path ends in ProcessNoticePay, which confirms with the
 * server and reloads the order. While the order waits for payment, MyTimer counts down the
 * remaining time and sets m_HasTimeout, which blocks further pay attempts.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.PayForm;
import com.norsato.chezhang.ui.background.AwokeService;
import com.norsato.tern.NameItem;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.GuideView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单页面
 */
public class OrderActivity extends FragmentBaseActivity implements View.OnClickListener, GuideView.GuideListener {
	/**
	 * Boolean intent extra. When true, backing out of a paid or closed order goes to the main
	 * screen's route tab instead of the previous activity.
	 */
	public static final String FROM_ORDERFILL = "from_orderfill";
	/**
	 * Name of the plugin package in assets, and also the file name it is copied to in app-private
	 * storage before it is installed.
	 */
	private static final String APK_FILE_NAME = "UPPayPluginEx.apk";
	private static final String WXAPI_APPID = "YOUR_WECHAT_APP_ID";
	/**
	 * Records whether m_WXPayResultReciver is registered, so onBackPressed unregisters it only
	 * after onClick has registered it.
	 */
	private boolean hasRegist = false;
	/**
	 * Message.what that aliPay sets, so m_AlipayHandle interprets only messages that carry a pay
	 * result.
	 */
	private static final int RQF_PAY = 1;
	/**
	 * Dialog ids 3 to 5 are declared here; 1 and 2 are DIALOG_REFUND and DIALOG_ZEROSTOCK_TIPS
	 * further down. All of them are built in onCreateDialog.
	 */
	private static final int DIALOG_CANCELORDER = 3;

	private static final int DIALOG_PROMO_FAIL = 4;
	private static final int DIALOG_BACKTOMAIN = 5;
	/**
	 * Pay channels. Their ids are stored in m_PayType, passed to Order.pay, and compared with
	 * PayForm.type in gotoPay to pick the SDK.
	 */
	public static final NameItem ALIPAY_APP_ZUOCHE = new NameItem("APP支付宝-坐车网", 42);
	public static final NameItem UPMP_ZUOCHE = new NameItem("手机银联-坐车网", 5);
	public static final NameItem WXPAY_APP_ZUOCHE = new NameItem("手机微信支付-坐车网", 93);
	/**
	 * Broadcast action that m_WXPayResultReciver listens for once a WeChat payment has been
	 * started. Receiving it starts the server payment check.
	 */
	public static final String WX_PAY_RESULT = "wx_pay_result";

	/**
	 * These views appear only right after a successful payment. showAutoJoinXqMsg fills them from
	 * the two '|'-separated parts of the join result.
	 */
	private TextView m_TvJoinXqMsg;
	private TextView m_TvJoinXqPromoMsg;
	private View m_VJoinXqMsg;
	// 订单主体内容
	private View m_VContent;
	// 发车信息及线程图
	private ViewGroup m_VCoaches;
	// Helper
	private GuideView m_Guide;
	// Pay Btns
	private View m_VPayBtns;
	// Func Btns
	private View m_VFNBtns;
	// Detail
	private TextView m_TvFlowNo, m_TvOrderInfo, m_TvPromoInfo, m_TvPayInfo, m_TvPayTejiaWarnInfo, m_TvShowRefundWay,
			m_TvTicketTakeWay;
	/**
	 * The Cp views are used while the order waits for payment; their plain counterparts above are
	 * used in every other state (see initOther).
	 */
	private TextView m_TvCpPromoInfo, m_TvCPPayTejia_WranInfo, m_TvCpPayInfo;
	private TextView m_TvInsurance, m_TvShowPasseger;
	// More Btns
	private TextView m_TvMoreFn;
	private View m_VMoreFNBtns;
	// Func btns
	private TextView m_TvRefund, m_TvChange, m_TvAppointTakeTicket;
	private Button m_BtnUnionpay, m_BtnAlipay, m_BtnWXpay;

	private View m_VCpPassager;
	private View m_VCpPayInfo;
	private View m_VInsurance, m_VShowpassager;
	private Button m_BtnBuy;
	/**
	 * Current order. It is null until the first updateOrder finishes, and is replaced on every
	 * reload and by ProcessNoticePay.
	 */
	private Order m_Order;
	/**
	 * Order id taken from the intent extra "object". After a confirmed payment it is reset to the
	 * order's remote id.
	 */
	private String m_Oid;
	private Coach m_GoCoach;
	private Coach m_BackCoach;
	/**
	 * m_IsTwo is true when the order has a return coach. m_PaySuccessJustNow is set only by
	 * ProcessNoticePay and switches the guide text and the join message to their post-payment
	 * form.
	 */
	private boolean m_IsTwo, m_PaySuccessJustNow;
	/**
	 * Channel id chosen by the last pay button tap. ProcessPayReady reads it on its worker thread.
	 */
	private int m_PayType;
	/**
	 * Set only by MyTimer.onFinish. Once it is true, hasTimeOut stops UnionPay and Alipay taps
	 * with a dialog.
	 */
	private boolean m_HasTimeout;
	private Boolean m_FromOrderFill;

	public OrderActivity() {
	}

	/**
	 * Set by the confirm button of DIALOG_BACKTOMAIN, so the onBackPressed call that follows skips
	 * the unpaid-order prompt.
	 */
	private boolean m_ComfirmBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ticket service must exist before updateOrder runs, because its worker thread uses
		// m_TicketService.
		initTicketService();
		setContentView(R.layout.order);
		initHeader("订单详情", true);
		// Must follow setContentView, since it looks up views in R.layout.order; it hides the
		// content until an order arrives.
		initPage();
		Intent intent = getIntent();
		m_Oid = Misc.toString(intent.getStringExtra("object"));
		m_FromOrderFill = intent.getBooleanExtra(FROM_ORDERFILL, false);
		// Without a login the order is not loaded here. The login screen is opened instead, and
		// loading waits for its result in onActivityResult.
		if (hasLogin()) {
			updateOrderdelay();
		} else {
			goToLogin(REQUEST_LOGIN);
		}
		// initPayBtns reads m_WxApi, but it only runs from a runnable posted to the UI thread.
		// Such a runnable cannot execute before onCreate returns, so creating the API after
		// scheduling the load is still in time.
		m_WxApi = WXAPIFactory.createWXAPI(this, WXAPI_APPID);
		m_WxApi.registerApp(WXAPI_APPID);
	}

	/**
	 * Posts the first load 10 ms later on the header view's queue, so it starts only after
	 * onCreate has finished.
	 */
	private void updateOrderdelay() {
		m_TvHeaderTitle.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateOrder();
			}
		}, 10);
	}

	private void updateOrder() {
		updateOrder(null);
	}

	@Override
	protected void onResume() {
		// Only an order still waiting for payment is refreshed on return, so a payment finished in
		// another app shows up. On the first resume m_Order is still null and nothing is reloaded.
		if (m_Order != null && m_Order.isState(Order.ORDER_STATE_WAITTING)) {
			updateOrder();
		}
		super.onResume();
	}

	/**
	 * With network, the ticket service fetches the order by m_Oid; without it, the local persister
	 * is read using the id converted to an Order key. The result is posted to the UI thread, where
	 * m_Order is replaced, orderFlush and updatePage run, and rb, if given, is posted next so it
	 * sees the rebuilt page. A null result leaves m_Order null and only shows a message.
	 */
	private void updateOrder(final Runnable rb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Order order;
				if (!hasNoNet()) {
					order = m_TicketService.updateOrderdata(m_Oid);
				} else {
					order = (Order) m_DataSource.getPersister(Order.class).get(
							UniteId.changeTypeKeepRemote(m_Oid, Order.class));
				}
				// If the header view is gone, the loaded result is dropped and m_Order keeps its
				// old value.
				if (null != m_TvHeaderTitle) {
					final Order order1 = order;
					m_TvHeaderTitle.post(new Runnable() {
						@Override
						public void run() {
							m_Order = order1;
							if (m_Order == null) {
								showmsg("加载订单失败！");
							} else {
								Order.orderFlush(m_Order);
								updatePage();
								if (rb != null) {
									m_TvHeaderTitle.post(rb);
								}
							}
						}
					});

				}
			}
		}).start();

	}

	/**
	 * Caches the view references once. Every section starts hidden, and updatePage shows each one
	 * according to the order state.
	 */
	private void initPage() {
		m_VContent = findViewById(R.id.content);

		m_VCoaches = (ViewGroup) findViewById(R.id.v_coaches);
		m_Guide = (GuideView) findViewById(R.id.gv_guide);
		m_VPayBtns = findViewById(R.id.v_paybtns);
		m_VFNBtns = findViewById(R.id.v_fnbtns);
		m_TvFlowNo = (TextView) findViewById(R.id.tv_flowno);
		m_TvOrderInfo = (TextView) findViewById(R.id.tv_orderinfo);

		m_TvPromoInfo = (TextView) findViewById(R.id.tv_promoinfo);
		m_TvPayInfo = (TextView) findViewById(R.id.tv_payinfo);
		m_TvPayTejiaWarnInfo = (TextView) findViewById(R.id.tv_paytejia_warninfo);

		m_TvTicketTakeWay = (TextView) findViewById(R.id.tv_taketicketway);
		m_TvShowRefundWay = (TextView) findViewById(R.id.tv_showrefund);

		m_TvMoreFn = (TextView) findViewById(R.id.tv_morefn);
		m_VMoreFNBtns = findViewById(R.id.v_morefnbtns);
		m_TvRefund = (TextView) findViewById(R.id.tv_refund);
		m_TvChange = (TextView) findViewById(R.id.tv_change);
		m_TvAppointTakeTicket = (TextView) findViewById(R.id.tv_appoint);

		m_TvShowPasseger = (TextView) findViewById(R.id.tv_showpassager);
		m_VInsurance = findViewById(R.id.v_insurance);
		m_VShowpassager = findViewById(R.id.v_showpassager);
		m_TvInsurance = (TextView) findViewById(R.id.tv_insurance);

		m_BtnUnionpay = (Button) findViewById(R.id.btn_chose_union);
		m_BtnAlipay = (Button) findViewById(R.id.btn_chose_alipay);
		m_BtnWXpay = (Button) findViewById(R.id.btn_chose_wx);
		m_BtnBuy = (Button) findViewById(R.id.tv_buy);

		m_VJoinXqMsg = findViewById(R.id.v_joinxq_msg);
		m_TvJoinXqMsg = (TextView) findViewById(R.id.tv_joinxq_msg);
		m_TvJoinXqPromoMsg = (TextView) findViewById(R.id.tv_joinxq_promoinfo);
		m_VCpPassager = findViewById(R.id.v_cp_passager);
		m_VCpPayInfo = findViewById(R.id.v_cp_payinfo);

		m_TvCpPayInfo = (TextView) findViewById(R.id.tv_cp_payinfo);
		m_TvCPPayTejia_WranInfo = (TextView) findViewById(R.id.tv_cp_paytejia_warninfo);

		m_TvCpPromoInfo = (TextView) findViewById(R.id.tv_cp_promoinfo);
		hideView(m_VContent, m_Guide, m_VMoreFNBtns, m_VFNBtns, m_VPayBtns, m_VJoinXqMsg, m_VCpPayInfo);

	}

	/**
	 * onClick tells views apart by identity, so only views also held in fields should be bound
	 * here.
	 */
	private void initClickEvent(View... vs) {
		for (View v : vs) {
			v.setOnClickListener(this);
		}

	}

	/**
	 * Rebuilds the whole page from m_Order on every reload, so each step sets visibility for both
	 * of its branches. m_IsTwo must be set before initCoaches and initTakeTickeWay read it.
	 */
	private void updatePage() {
		updateHeader();
		m_GoCoach = m_Order.getGoCoach();
		m_BackCoach = m_Order.getBackCoach();
		m_IsTwo = m_BackCoach != null;
		initCoaches();
		m_VContent.setVisibility(View.VISIBLE);
		m_Guide.setOnGuideListener(this);
		initTakeTickeWay();
		initClickEvent(m_TvRefund, m_TvInsurance, m_TvShowPasseger, m_BtnUnionpay, m_BtnAlipay, m_BtnWXpay, m_BtnBuy,
				m_TvMoreFn, m_TvChange, m_TvRefund, m_TvAppointTakeTicket, m_TvShowRefundWay);
		initPayBtns();
		initFnBtns();
		initOther();
		guide();
		// A waiting order whose promotion failed asks the user to continue or cancel. The dialog
		// cannot be dismissed without choosing.
		if (m_Order.isWaitingPay() && m_Order.isPromoFailue()) {
			showDialog(DIALOG_PROMO_FAIL);
		}
	}

	private Button m_BtnCancelOrder;

	/**
	 * While the order waits for payment, the title's right view becomes the cancel button. In
	 * other states the button keeps its view, but its listener and text are cleared.
	 */
	private void updateHeader() {
		if (m_Order.isWaitingPay()) {
			m_VtitleRight = m_BtnCancelOrder = (Button) getVTitleRight();
			m_BtnCancelOrder.setOnClickListener(this);
			m_BtnCancelOrder.setText("取消\n订单");
		} else {
			if (m_BtnCancelOrder != null) {
				m_BtnCancelOrder.setOnClickListener(null);
				m_BtnCancelOrder.setText("");
			}
			m_VtitleRight = null;
		}
		String title = "订单" + m_Order.getStateDisplay();
		initHeader(title, true);
		// The back button is routed through onClick, so onBackPressed can show the unpaid-order
		// prompt.
		m_IB_BackBtn.setOnClickListener(this);
	}

	/**
	 * While waiting for payment, the Cp views are filled. getGoPassenger is split on '|' into
	 * name, phone and id card; for example, "a|b|c" gives name a, phone b and id card c. In other
	 * states the plain views and the passenger link are shown instead. The insurance row depends
	 * only on valid insurance.
	 */
	private void initOther() {
		m_TvFlowNo.setText("流  水  号:" + m_Order.getOrderNumber());
		m_TvOrderInfo.setText(m_Order.getdetail());
		if (m_Order.isWaitingPay()) {
			m_TvCpPromoInfo.setVisibility(Misc.isEmpty(m_Order.getPromoMsg()) ? View.GONE : View.VISIBLE);
			m_TvCpPromoInfo.setText(Misc.toString(m_Order.getPromoMsg()));
			m_TvCpPayInfo.setText(m_Order.getPayifno());

			if (Misc.isEmpty(m_Order.getPayTejiaWarnifno())) {
				m_TvCPPayTejia_WranInfo.setVisibility(View.GONE);
			} else {
				m_TvCPPayTejia_WranInfo.setVisibility(View.VISIBLE);
				m_TvCPPayTejia_WranInfo.setText(m_Order.getPayTejiaWarnifno());
			}
			showView(m_VCpPayInfo, m_VCpPassager);
			hideView(m_TvPromoInfo, m_TvPayInfo, m_TvPayTejiaWarnInfo, m_VInsurance, m_VShowpassager);
			String psg = m_Order.getGoPassenger();
			if (Misc.isEmpty(psg)) {
				hideView(m_VCpPassager);
			} else {
				String[] passengerMsg = psg.split("\\|");
				((TextView) findViewById(R.id.tv_cp_pgname)).setText("取票人:" + passengerMsg[0]);
				((TextView) findViewById(R.id.tv_cp_pgphone)).setText("手机号:" + passengerMsg[1]);
				((TextView) findViewById(R.id.tv_cp_pgidcard)).setText("身份证:" + passengerMsg[2]);

			}

		} else {
			m_TvPromoInfo.setText("线粉福利:" + Misc.toString(m_Order.getPromoMsg()));
			m_TvPromoInfo.setVisibility(Misc.isEmpty(m_Order.getPromoMsg()) ? View.GONE : View.VISIBLE);
			m_TvPayInfo.setText(m_Order.getPayifno());
			if (Misc.isEmpty(m_Order.getPayTejiaWarnifno())) {
				m_TvPayTejiaWarnInfo.setVisibility(View.GONE);
			} else {
				m_TvPayTejiaWarnInfo.setVisibility(View.VISIBLE);
				m_TvPayTejiaWarnInfo.setText(m_Order.getPayTejiaWarnifno());

			}
			hideView(m_VCpPayInfo, m_VCpPassager);
			showView(m_TvPayInfo, m_TvPayTejiaWarnInfo, m_VShowpassager);
		}
		m_VInsurance.setVisibility(!m_Order.hasValidInsurance() ? View.GONE : View.VISIBLE);
	}

	/**
	 * The pick-up section is visible only for successful or still-processing orders. A round trip
	 * labels its two texts 去程 and 返程.
	 */
	private void initTakeTickeWay() {
		findViewById(R.id.v_taketicketway).setVisibility(!m_Order.isSuccess() && !m_Order.isWaitDealing() ? View.GONE
				: View.VISIBLE);
		StringBuilder sb = new StringBuilder();
		if (m_IsTwo) {
			sb.append("去程:\n").append(m_Order.getGoTkMsg());
			sb.append("\n\n").append("返程:\n").append(m_Order.getBkTkMsg());
		} else {
			sb.append(m_Order.getGoTkMsg());

		}
		m_TvTicketTakeWay.setText(sb.toString());
		sb.setLength(0);
	}

	/**
	 * Pay buttons appear only while the order waits for payment, and insured orders hide the
	 * Alipay button and its divider. The WeChat button needs the installed WeChat to report an API
	 * level at or above the threshold that onClick also checks.
	 */
	private void initPayBtns() {
		m_VPayBtns.setVisibility(m_Order.isWaitingPay() ? View.VISIBLE : View.GONE);
		// 有保险的订单不显示支付宝
		int mode = m_Order.hasValidInsurance() ? View.GONE : View.VISIBLE;
		m_BtnAlipay.setVisibility(mode);
		findViewById(R.id.v_divide).setVisibility(mode);
		int wxMode = m_WxApi.getWXAppSupportAPI() >= 570425345 ? View.VISIBLE : View.GONE;
		m_BtnWXpay.setVisibility(wxMode);
		findViewById(R.id.v_wx_divide).setVisibility(mode);
	}

	/**
	 * The function bar replaces the pay bar outside the waiting state. "More" appears when
	 * reservation, change or refund is allowed, and the change and refund buttons each follow
	 * their own flag.
	 */
	private void initFnBtns() {
		m_BtnBuy.setText("再次购买");
		m_VFNBtns.setVisibility(m_Order.isWaitingPay() ? View.GONE : View.VISIBLE);
		m_TvMoreFn.setVisibility((m_Order.isCanReservate() || m_Order.isCanAlter() || m_Order.isCanRefund()) ? View.VISIBLE
				: View.GONE);
		m_TvChange.setVisibility(m_Order.isCanAlter() ? View.VISIBLE : View.GONE);

		m_TvRefund.setVisibility(m_Order.isCanRefund() ? View.VISIBLE : View.GONE);

	}

	/**
	 * Inflates one card per coach, outbound first and then return, into m_VCoaches. The container
	 * is cleared first, so reloads do not duplicate cards. isgo is decided by identity with
	 * m_GoCoach.
	 */
	private void initCoaches() {
		int maxsize = m_IsTwo ? 2 : 1;
		m_VCoaches.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		// Coaches
		List<Coach> cs = new ArrayList<Coach>(maxsize);
		cs.add(m_GoCoach);
		if (m_IsTwo) {
			cs.add(m_BackCoach);
		}
		for (Coach c : cs) {
			View v = inflater.inflate(R.layout.order_coach, m_VCoaches, false);
			m_VCoaches.addView(v);
			final boolean istejia = c.isTejia();
			boolean isflowcoach = !Misc.isEmpty(c.getFlowDepart());
			final boolean isgo = c == m_GoCoach;
			TextView tv_triptitle = (TextView) v.findViewById(R.id.tv_triptitle);
			TextView tv_coachname = (TextView) v.findViewById(R.id.tv_coachname);
			TextView tv_departtime = (TextView) v.findViewById(R.id.tv_departtime);
			TextView tv_businfo = (TextView) v.findViewById(R.id.tv_bus_msg);
			TextView tv_orderticket = (TextView) v.findViewById(R.id.tv_orderticket);
			TextView tv_cp_time = (TextView) v.findViewById(R.id.tv_cp_time);

			// Trip Title
			String triptitlepre = m_IsTwo ? (isgo ? "去程" : "返程") : "单程";
			// Special-price coaches append the outbound ticket count from getGoCount to the title.
			// For example, a one-way order with count 2 reads "单程x 2张"; a return card also uses
			// getGoCount.
			if (istejia) {
				String s = istejia ? "x " + m_Order.getGoCount() + "张" : "";
				triptitlepre += s;
			}
			tv_triptitle.setText(triptitlepre);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tv_coachname.getLayoutParams();
			if (param == null) {
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
			}
			tv_coachname.setText(c.getCoachTitle());
			// Time && Stop
			tv_departtime
					.setText(isflowcoach ? PageHelp.formatDate(c.getDepartTime()) + "  " + c.getFlowDepart() : PageHelp
							.getDateText(c.getDepartTime(), true));
			// Bus Info
			StringBuilder sb = new StringBuilder();
			// Joins bus type, total mileage and travel time with " | ", skipping empty or zero
			// parts. For example, type "A", mileage 0 and 90 minutes gives "A | 约" followed by
			// min2DHM(90).
			if (!Misc.isEmpty(c.getBusType())) {
				sb.append(c.getBusType()).append(" | ");
			}
			if (c.getMileage() != 0) {

				sb.append("全程约" + PageHelp.formatMileage(c.getMileage())).append(" | ");
			}
			if (c.getTimeCost() != 0) {
				sb.append("约" + PageHelp.min2DHM(c.getTimeCost())).append(" | ");
			}
			// Drops the trailing " | ", which is exactly three characters. This is skipped when
			// nothing was appended.
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 3);
			}
			tv_businfo.setText(sb.toString());
			// Electronic Ticket
			int ticketviewmode = m_Order.isSuccess() ? View.VISIBLE : View.GONE;
			// The count comes from the ticket list for this card's direction. The electronic
			// ticket link is visible only for successful orders.
			int size = isgo ? m_Order.getGoTickets().size() : m_Order.getBackTickets().size();
			if (istejia) {
				tv_orderticket.setText("查看电子票（特价票" + size + "张）");
			} else {
				tv_orderticket.setText("查看电子票（正价票" + size + "张）");
			}
			tv_orderticket.setVisibility(ticketviewmode);
			v.findViewById(R.id.tv_orderticket_line).setVisibility(ticketviewmode);
			// The listener reads m_Order when tapped, so it uses the order current at that moment.
			// It passes the direction so the ticket page knows which list to show.
			tv_orderticket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderActivity.this, ElectronicTicketActivity.class);
					intent.putExtra("object", m_Order.getPersistenceId().getId());
					intent.putExtra("isGo", isgo);
					startActivity(intent);
				}
			});

			// While waiting for payment, the card shows the compact time view and only the bus
			// type, replacing the summary built above.
			if (m_Order.isWaitingPay()) {
				hideView(tv_departtime);
				showView(tv_cp_time);
				tv_cp_time
						.setText(isflowcoach ? PageHelp.formatDate(c.getDepartTime()) + "  " + c.getFlowDepart()
								: PageHelp.getDateText(c.getDepartTime(), true));
				tv_businfo.setText(c.getBusType());
				tv_businfo.setVisibility(Misc.isEmpty(c.getBusType()) ? View.GONE : View.VISIBLE);
			} else {
				hideView(tv_cp_time);
				showView(tv_departtime, tv_businfo);
			}
		}
		m_VCoaches.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		// For request 1000, a cancelled result leaves through the default back action, skipping
		// the unpaid-order prompt. Any other result refreshes the logged-in user and loads the
		// order.
		if (1000 == requestcode) {
			if (resultcode == RESULT_CANCELED) {
				super.onBackPressed();
			} else {
				updateLoginUser();
				updateOrder();
			}
		} else if (REQUEST_CHANGECOACH == requestcode || REQUEST_REFUNDCOACH == requestcode) {
			// The change and refund screens trigger a reload only when they report RESULT_OK.
			if (RESULT_OK == resultcode) {
				updateOrder();
			}
		} else if (data != null) {
			// Any other result that carries data is read as "pay_result". success starts server
			// confirmation through ProcessNoticePay, fail and cancel only show messages, and other
			// values are ignored.
			String str = data.getExtras().getString("pay_result");
			if (str.equalsIgnoreCase("success")) {
				new ProcessNoticePay().execute();
			} else if (str.equalsIgnoreCase("fail")) {
				showmsg("支付失败！");
			} else if (str.equalsIgnoreCase("cancel")) {
				showmsg("你已取消了本次订单的支付！ ");
			}
		}
	}

	/**
	 * Shows the timeout dialog as a side effect, so callers only need to test the return value.
	 */
	private boolean hasTimeOut() {
		if (m_HasTimeout) {
			showdialog("支付超时！");
		}
		return m_HasTimeout;
	}

	/**
	 * Dispatches by view identity. Pay buttons check the timeout (WeChat checks the client version
	 * instead), store the channel in m_PayType and start ProcessPayReady, whose form then goes to
	 * gotoPay.
	 */
	@Override
	public void onClick(View v) {
		if (m_TvShowRefundWay == v) {
			Intent intent = new Intent(this, OrderRefundMsgActivity.class);
			intent.putExtra("object_id", m_Order.getPersistenceId().getId());
			startActivity(intent);
		} else if (m_TvInsurance == v) {
			Intent intent = new Intent(this, OrderShowInsuranceActivity.class);
			intent.putExtra("object_id", m_Order.getPersistenceId().getId());
			startActivity(intent);
		} else if (m_TvShowPasseger == v) {
			Intent intent = new Intent(this, OrderShowPassengerActivity.class);
			intent.putExtra("object_id", m_Order.getPersistenceId().getId());
			startActivity(intent);
		} else if (m_TvMoreFn == v) {
			// Toggles the extra function row; 0 is the value of View.VISIBLE.
			m_VMoreFNBtns.setVisibility(m_VMoreFNBtns.getVisibility() == 0 ? View.GONE : View.VISIBLE);
		} else if (m_TvChange == v) {
			Intent intent = new Intent(this, ChangeCoachActivity.class);
			intent.putExtra("object", m_Order.getPersistenceId().getId());
			startActivityForResult(intent, REQUEST_CHANGECOACH);
		} else if (m_TvRefund == v) {
			showDialog(DIALOG_REFUND);
		} else if (m_TvAppointTakeTicket == v) {
			Intent intent = new Intent(this, AppointmentActivity.class);
			intent.putExtra("object", m_Order.getPersistenceId().getRemoteId());
			startActivity(intent);
		} else if (m_BtnBuy == v) {
			buyAgain();
		} else if (m_BtnUnionpay == v) {
			if (!hasTimeOut()) {
				m_PayType = UPMP_ZUOCHE.id;
				new ProcessPayReady().execute();
			}

		} else if (m_BtnAlipay == v) {
			if (!hasTimeOut()) {
				m_PayType = ALIPAY_APP_ZUOCHE.id;
				new ProcessPayReady().execute();
			}
		} else if (m_IB_BackBtn == v) {
			onBackPressed();
		} else if (m_BtnCancelOrder == v) {
			// An order no longer waiting only triggers a reload. Cancellation itself must be
			// confirmed in DIALOG_CANCELORDER.
			if (!m_Order.isWaitingPay()) {
				updateOrder();
			} else
				showDialog(DIALOG_CANCELORDER);
		} else if (m_BtnWXpay == v) {
			// Uses the same version threshold as initPayBtns. The receiver is registered before
			// the pay request so the result broadcast is not missed, and hasRegist records this
			// for onBackPressed.
			if (m_WxApi.getWXAppSupportAPI() < 570425345) {
				showmsg("当前微信版本不支持微信支付，请更新微信后再试！");
			} else {
				registerReceiver(m_WXPayResultReciver, new IntentFilter(WX_PAY_RESULT));
				hasRegist = true;
				m_PayType = WXPAY_APP_ZUOCHE.id;
				new ProcessPayReady().execute();
			}

		}
	}

	/**
	 * Reopens the fill form with the same coaches, searched for tomorrow (outbound) and the day
	 * after (return). For example, opened on the 10th, the dates are the 11th and 12th. Without an
	 * outbound coach, only an incomplete-data dialog appears.
	 */
	private void buyAgain() {
		if (m_Order.getGoCoach() == null) {
			showdialog("订单数据不完成");
		} else {
			Intent intent = new Intent(OrderActivity.this, OrderFillActivity.class);
			// putExtra
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, 1);
			CoachSearchParams goParams = new CoachSearchParams(m_Order.getGoCoach(), calendar.getTime());
			intent.putExtra(OrderFillActivity.GO_COACH_SERACH_PARAM, goParams);
			if (m_Order.getBackCoach() != null) {
				calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, 2);
				CoachSearchParams backParams = new CoachSearchParams(m_Order.getBackCoach(), calendar.getTime());
				intent.putExtra(OrderFillActivity.BACK_COACH_SERACH_PARAM, backParams);
			}
			startActivity(intent);
		}
	}

	/**
	 * Builds the dialogs that showDialog manages. The refund and cancel confirmations start their
	 * async tasks, and the zero-stock notice can only be closed with its single button.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog progressDialog;
		if (DIALOG_REFUND == id) {
			progressDialog = new AlertDialog(this);
			progressDialog.setContentText("确定要申请退票吗？");
			progressDialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					new processRefundOrder().execute();
				}
			});
			return progressDialog.create_2();
		} else if (DIALOG_ZEROSTOCK_TIPS == id) {
			progressDialog = new AlertDialog(this);
			progressDialog.setContentText("商家正在对订单座位进行锁定，预计30分钟内完成。届时你将收到坐车助手推送的消息，并可以在订单详情中查看取票凭证。");
			progressDialog.setPostiveText("我知道了~");
			progressDialog.setDefaultPositiveListener();
			progressDialog.setOnNegativeClickListener(null);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog.create_2();
		} else if (DIALOG_CANCELORDER == id) {
			progressDialog = new AlertDialog(this);
			progressDialog.setContentText("确定要取消订单吗？");
			progressDialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					new processCancelOrder().execute();
				}
			});
			return progressDialog.create_2();
		} else if (DIALOG_PROMO_FAIL == id) {
			progressDialog = new AlertDialog(this);
			progressDialog.setContentText("优惠有更新:" + m_Order.getPromoMsg() + "\n是否继续？");
			progressDialog.setPostiveText("继续");
			progressDialog.setNegativeText("取消");
			progressDialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					// Removing rather than dismissing discards the cached dialog, so a later
					// showDialog rebuilds it with the current promotion text.
					removeDialog(DIALOG_PROMO_FAIL);
				}
			});
			progressDialog.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {

				@Override
				public void onNegativeClick(View view, AlertDialog dialog) {
					new processCancelOrder().execute();
				}
			});
			// Neither back nor an outside touch closes it; the user must choose continue or cancel
			// the order.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog.create_2();
		} else if (DIALOG_BACKTOMAIN == id) {
			progressDialog = new AlertDialog(this);
			progressDialog.setContentText("你还没有完成支付，确认退出该页面？");
			progressDialog.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					// Marks the exit as confirmed, so the onBackPressed call below skips this
					// dialog.
					m_ComfirmBack = true;
					onBackPressed();
				}
			});
			return progressDialog.create_2();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Requests a PayForm for m_PayType on the worker thread. Success hands the form to gotoPay.
	 * Failure shows an error and re-shows the pay bar if the order still waits and has not timed
	 * out.
	 */
	private class ProcessPayReady extends AbstractAsyncTask<Void, Void> {
		private PayForm payForm;

		public ProcessPayReady() {
			super(OrderActivity.this, "支付准备中", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			payForm = m_Order.pay(m_PayType);
			return payForm != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			gotoPay(payForm);
		}

		@Override
		protected void onFailure() {
			showdialog("支付准备失败，无法完成支付，请稍后再试");
			if (m_Order.isWaitingPay() && !m_HasTimeout) {
				m_VPayBtns.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Dispatches by the type carried in the returned form, not by m_PayType. An unknown type does
	 * nothing.
	 */
	private void gotoPay(PayForm form) {
		if (form.type == UPMP_ZUOCHE.id) {
			unionPay(form);
		} else if (form.type == ALIPAY_APP_ZUOCHE.id) {
			aliPay(form);
		} else if (form.type == WXPAY_APP_ZUOCHE.id) {
			wxPay(form);
		}

	}

	/**
	 * content is split on '|': the first part is the join message and the optional second part is
	 * the promotion message. "m|p" shows both, "m" shows only the first, and "|p" hides the block
	 * because the first part is empty. Nothing shows unless a successful order was paid just now.
	 */
	private void showAutoJoinXqMsg(String content) {
		if (m_Order.isSuccess() && m_PaySuccessJustNow && !Misc.isEmpty(content)) {
			String[] str = content.split("\\|");
			if (str.length > 0) {
				showView(m_VJoinXqMsg);
			} else {
				hideView(m_VJoinXqMsg);
			}

			if (!Misc.isEmpty(str[0])) {
				findViewById(R.id.v_xqmsg).setVisibility(View.VISIBLE);
				m_TvJoinXqMsg.setText(str[0]);
				if (str.length >= 2 && !Misc.isEmpty(str[1])) {
					findViewById(R.id.v_promomsg).setVisibility(View.VISIBLE);
					m_TvJoinXqPromoMsg.setText(str[1]);
				} else {
					findViewById(R.id.v_promomsg).setVisibility(View.GONE);
				}
			} else {
				hideView(m_VJoinXqMsg);
			}
		} else {
			hideView(m_VJoinXqMsg);
		}
	}

	/**
	 * Calls the Alipay SDK on a new thread and sends the returned string to m_AlipayHandle as an
	 * RQF_PAY message. If the call throws, the preset result string is sent instead.
	 */
	private void aliPay(final PayForm form) {
		new Thread() {
			@Override
			public void run() {
				AliPay alipay = new AliPay(OrderActivity.this, m_AlipayHandle);
				String result = "resultStatus={10001};memo={};result={}";
				try {
					result = alipay.pay(form.data);
				} catch (Throwable e) {
					// 调用失败时沿用默认的失败结果
				}
				Log.i("MYTAG", "result = " + result);
				Message msg = new Message();
				msg.what = RQF_PAY;
				msg.obj = result;
				m_AlipayHandle.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created during construction on the UI thread, so its messages, and the dialogs they show,
	 * run there. A null result goes straight to server confirmation. Otherwise Result parses the
	 * string, and it maps to confirmation, a cancel notice or an error dialog.
	 */
	private Handler m_AlipayHandle = new Handler() {
		public void handleMessage(Message msg) {
			String ret = (String) msg.obj;
			if (ret == null) {
				new ProcessNoticePay().execute();
			} else {
				com.norsato.alipay.Result result = new com.norsato.alipay.Result(ret);
				// 支付返回的数据
				if (RQF_PAY == msg.what) {
					if (result.isPaySuccess()) {
						new ProcessNoticePay().execute();
					} else if (result.isCanceled()) {
						showdialog("你已取消了本次订单的支付！");
					} else if (result.isErrrorDataType()) {
						Log.i("com.norsato.chezhang", "数据格式错误");
						showdialog("支付异常，无法完成操作");
					} else if (result.isNotAllowedPay()) {
						showdialog("该用户绑定的支付宝账户被冻结或不允许支付");
					} else {
						showdialog("支付宝支付系统异常");
					}
				}
			}
		}
	};

	/**
	 * Asks the server to confirm payment for m_Oid, and also loads the join message in the same
	 * background step. The check succeeds only if the returned order is successful or still being
	 * processed. On success the task adopts that order and id and wakes AwokeService immediately.
	 * It also stops the countdown, reloads with m_PayCallback and broadcasts "update_recommend".
	 */
	private class ProcessNoticePay extends AbstractAsyncTask<Void, Void> {
		Order od = null;
		String joinxqresult;

		public ProcessNoticePay() {
			super(OrderActivity.this, "订单刷新中", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			od = m_TicketService.notifyPay(m_Oid);
			boolean z = false;
			if (od != null && (od.isSuccess() || od.isWaitDealing())) {
				z = true;
			}
			joinxqresult = m_TicketService.loadAutoJoinXqResult(m_Oid);
			return z;
		}

		@Override
		protected void onSuccess() {
			m_Order = od;
			m_Oid = m_Order.getPersistenceId().getRemoteId();
			Intent intent = new Intent(OrderActivity.this, AwokeService.class);
			intent.putExtra("updaterightnow", true);
			startService(intent);

			m_PaySuccessJustNow = true;
			m_Timer.cancel();
			// m_PayCallback runs after the reloaded page is drawn, so the zero-stock notice sees
			// the refreshed order.
			updateOrder(m_PayCallback);
			// 更新推荐线路
			Intent it = new Intent("update_recommend");
			sendBroadcast(it);

			// Runs before the reload finishes, so it checks the order returned by notifyPay;
			// m_PaySuccessJustNow is already true at this point.
			showAutoJoinXqMsg(joinxqresult);

		}

		@Override
		protected void onFailure() {
			// Reloads even on failure, so the page shows the order's current state.
			updateOrder();
			showdialog("订单完成失败，请在坐车助手页面 @小圈 ！");
		}
	}

	/**
	 * Runs applyRefund off the UI thread, and a null order counts as failure. Either outcome
	 * reloads the order and shows a result dialog.
	 */
	protected class processRefundOrder extends AbstractAsyncTask<String, Boolean> {

		public processRefundOrder() {
			super(OrderActivity.this, "退票中", true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return m_Order == null ? false : m_Order.applyRefund();

		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			updateOrder();
			showdialog("申请退票成功");

		}

		@Override
		protected void onFailure() {
			super.onFailure();
			updateOrder();
			showdialog("申请退票失败");
		}

	}

	/**
	 * Runs applyCancel off the UI thread, and a null order counts as failure. Either outcome
	 * reloads the order and shows a result dialog.
	 */
	protected class processCancelOrder extends AbstractAsyncTask<String, Boolean> {

		public processCancelOrder() {
			super(OrderActivity.this, "订单取消中", true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return m_Order == null ? false : m_Order.applyCancel();

		}

		@Override
		protected void onSuccess() {
			updateOrder();
			showdialog("订单取消成功");

		}

		@Override
		protected void onFailure() {
			updateOrder();
			showdialog("取消订单失败");
		}

	}

	// 拷贝apk文件
	private boolean copyApk(Context context) {
		// Copies the plugin from assets into the app's files directory in 1024-byte chunks.
		// World-readable mode lets the system installer open the file. Any IOException returns
		// false.
		final String fileName = APK_FILE_NAME;
		AssetManager am = context.getAssets();
		try {
			InputStream is = am.open(fileName);
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);

			byte[] temp = new byte[1024];
			int i = 0;
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}

			fos.close();
			is.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// 安装apk
	private boolean installUnionApk(Context context) {
		// Copies the file only when it does not exist yet, then opens the system package installer
		// on it through a file: URI. Returns false only when the copy failed.
		final String fileName = APK_FILE_NAME;
		String path = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
		File file = new File(path);
		if (!file.exists()) {
			// 创建本地apk文件
			boolean isSuccess = copyApk(context);
			if (!isSuccess) {
				return false;
			}
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.parse("file:" + path), type);
		startActivity(intent);
		return true;
	}

	/**
	 * A return of -1 from startPay is taken to mean the plugin is absent, so the user is offered
	 * an install. Both buttons re-show the pay bar. Other return values leave the outcome to
	 * onActivityResult.
	 */
	private void unionPay(PayForm form) {
		if (UPPayAssistEx.startPay(this, null, null, form.data, form.getPayMode()) == -1) {
			AlertDialog alert = new AlertDialog(this, "银联安全支付提示", "是否安装银联安全支付控件？");
			alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
				@Override
				public void onPositiveClick(View view, AlertDialog dialog) {
					m_VPayBtns.setVisibility(View.VISIBLE);
					if (!installUnionApk(OrderActivity.this)) {
						showdialog("银联支付插件安装失败");
					}
				}
			});

			alert.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {

				@Override
				public void onNegativeClick(View view, AlertDialog dialog) {
					m_VPayBtns.setVisibility(View.VISIBLE);

				}
			});
			alert.setCancelable(false);
			alert.setCanceledOnTouchOutside(false);
			alert.create_2().show();
		}
	}

	/**
	 * Created once in guide while the order waits for payment. It is cancelled when payment is
	 * confirmed and stops itself when the activity goes away.
	 */
	private MyTimer m_Timer;
	private final int DIALOG_REFUND = 1;
	private final int DIALOG_ZEROSTOCK_TIPS = 2;
	/**
	 * Runs after the post-payment reload. It shows the seat-locking notice only for a zero-stock
	 * order still in the completing state.
	 */
	private Runnable m_PayCallback = new Runnable() {

		@Override
		public void run() {
			if (m_Order.isZeroStock() && m_Order.isState(Order.ORDER_STATE_COMPLETING)) {
				showDialog(DIALOG_ZEROSTOCK_TIPS);
			}

		}
	};
	private IWXAPI m_WxApi;
	/**
	 * Request codes for startActivityForResult, checked in onActivityResult.
	 */
	private final int REQUEST_CHANGECOACH = 1;
	private final int REQUEST_REFUNDCOACH = 2;

	/**
	 * Does nothing while the order is null. A waiting order starts the countdown from the
	 * remaining pay time in seconds; for example, 900 gives a 900000 ms timer that ticks every
	 * 1000 ms. Right after payment a thank-you text is shown; any other state hides the strip.
	 */
	@Override
	public void guide() {
		if (m_Order != null) {
			m_Guide.show();
			if (m_Order.isWaitingPay()) {
				// The null check keeps later reloads from starting a second countdown.
				if (m_Timer == null) {
					m_Timer = new MyTimer(m_Order.getRemaindPayTime() * 1000, 1000);
					m_Timer.start();
				}
			} else if (m_Order.isSuccess() && m_PaySuccessJustNow) {
				m_Guide.showGuideText("感谢惠顾！请留意取票及退票方式哦！", 5000);
			} else
				m_Guide.hide();
		}

	}

	/**
	 * An unpaid order asks for confirmation first. Coming from the fill form, back opens the main
	 * screen on the route tab, clearing the activities above it. Otherwise the default back runs,
	 * then the WeChat receiver is unregistered if it was registered.
	 */
	@Override
	public void onBackPressed() {
		if (m_Order != null && m_Order.isWaitingPay() && !m_ComfirmBack) {
			showDialog(DIALOG_BACKTOMAIN);
		} else if (m_FromOrderFill) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(MyTabActivity.EXTRA_TAB_NAME, RouteActivity.class.getSimpleName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
			if (hasRegist && m_WXPayResultReciver != null) {
				unregisterReceiver(m_WXPayResultReciver);
				hasRegist = false;
			}
		}
	}

	/**
	 * A tap on the guide opens the helper page. While waiting, it shows a fixed text. After a
	 * fresh payment, it shows HTML for pick-up and refund ways, prefixed 去程 for round trips, with
	 * return sections added.
	 */
	@Override
	public void onGuide(View view, GuideView guideView) {
		if (m_Order != null) {
			if (m_Order.isWaitingPay()) {
				showHelper("订单已提交，系统已对座位进行锁定，请在限定时间内完成支付。");
			} else if (m_Order.isSuccess() && m_PaySuccessJustNow) {
				// The text is built only while m_Way is empty, so repeated taps do not append it
				// again.
				if (m_Way.length() == 0) {
					Coach backcoach = m_Order.getBackCoach();
					boolean isTwo = backcoach != null;
					String s = isTwo ? "去程" : "";
					m_Way = m_Way.append(PageHelp.addMainToText(s + "取票方式")).append("<br>")
							.append(m_Order.getGoTkMsg()).append("<br><br>")
							.append(PageHelp.addMainToText(s + "退票方式")).append("<br>").append(m_Order.getGoRfMsg());
					if (isTwo) {
						m_Way.append("<br><br>" + PageHelp.addColorToText("返程取票方式", "#54cfb6") + "<br>")
								.append(m_Order.getBkTkMsg())
								.append("<br><br>" + PageHelp.addColorToText("返程退票方式", "#54cfb6") + "<br>")
								.append(m_Order.getBkRfMsg());
					}
				}
				showHelper(m_Way.toString());
			}
		}

	}

	private void showHelper(String content) {
		startActivity(new Intent(this, HelperActivity.class).putExtra("object", content));
	}

	/**
	 * Cached HTML for onGuide. It is never cleared, so it keeps the text from its first build.
	 */
	private StringBuilder m_Way = new StringBuilder();

	/**
	 * Each tick rewrites the guide with the remaining time, formatted by formatSecond2Minute, plus
	 * a fixed notice. The timer stops itself once the activity is finishing or destroyed. At the
	 * end it sets m_HasTimeout, which blocks further pay attempts.
	 */
	private class MyTimer extends CountDownTimer {
		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (isFinishing() || isDestroyed() || m_Guide == null) {
				m_Timer.cancel();
			} else {
				String text = PageHelp.formatSecond2Minute(millisUntilFinished);
				m_Guide.showGuideText(
						Html.fromHtml("请在" + PageHelp.addMainToText(text) + "内完成支付，"
								+ PageHelp.addColorToText("请注意，购票成功短信已改由坐车助手发送，请在购票后留意@小圈的提示信息", "#fa6648")),
						false);
			}
		}

		@Override
		public void onFinish() {
			if (!isFinishing() && !isDestroyed() && m_Guide != null) {
				m_HasTimeout = true;
				m_Guide.showGuideText("支付超时");
			}
		}
	}

	/**
	 * Any broadcast on WX_PAY_RESULT starts confirmation; the server's answer in ProcessNoticePay
	 * decides the real outcome.
	 */
	BroadcastReceiver m_WXPayResultReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BuyApplication._Logger.info("微信支付成功，刷新订单");
			new ProcessNoticePay().execute();
		}

	};

	/**
	 * Reads appid, partnerid, prepayid, noncestr, timestamp, package and sign from form.data into
	 * a PayReq for WeChat. A missing field throws JSONException, which is only logged. A false
	 * sendReq shows a message; the outcome arrives later through m_WXPayResultReciver.
	 */
	private void wxPay(PayForm form) {
		try {
			JSONObject data = new JSONObject(form.data);
			PayReq req = new PayReq();
			req.appId = data.getString("appid");
			req.partnerId = data.getString("partnerid");
			req.prepayId = data.getString("prepayid");
			req.nonceStr = data.getString("noncestr");
			req.timeStamp = data.getString("timestamp");
			req.packageValue = data.getString("package");
			req.sign = data.getString("sign");

			if (!m_WxApi.sendReq(req)) {
				showmsg("调起微信失败");
			}
		} catch (JSONException e) {
			BuyApplication._Logger.error("请求支付失败，json数据出错" + e.getMessage());
		}
	}
}
