/*
 * Collects a bus ticket order for one leg or two. It reads the outbound and optional return search
 * parameters from the intent. The user then picks a coach for each leg, the ticket holder and
 * count, the insured people and the discounts, each on a child page. Every child result goes
 * through onActivityResult, which dispatches to a result handler and then calls updateFeeList.
 * Coach choices are refreshed from the ticket service in background tasks before their prices are
 * shown. The go and back OrderHolder, the InsuranceHolder, the chosen coupons, the voucher and the
 * promotion are shared state read by the bill, the guide text and order submission; guide runs
 * after each change, and in QR-scan mode a three-minute timer blocks submission once it runs out.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.activity.ActivityService;
import com.norsato.chezhang.activity.Promo;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.OrderParams;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.user.Coupon;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.GuideView;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class OrderFillActivity extends FragmentBaseActivity implements View.OnClickListener, GuideView.GuideListener {
	/**
	 * Intent extra keys for the outbound and return CoachSearchParams. A missing outbound extra
	 * closes the page in initParam; a missing return extra makes the order one-way.
	 */
	public static String GO_COACH_SERACH_PARAM = "go_coach_serach_param";
	public static String BACK_COACH_SERACH_PARAM = "back_coach_serach_param";

	private final String DOT = "●";
	private final String ORDER_COMMIT_TIMEOUT_MSG = "订单填写超时，请返回重新选择";

	// requests
	private final int REQUEST_COACH = 1;
	/**
	 * These codes and REQUEST_COACH above go to startActivityForResult, and onActivityResult
	 * matches them to pick a result handler. REQUEST_LOGIN is checked before any of them.
	 */
	private final int REQUEST_PASSEGER = 2;
	private final int REQUEST_INSRUANCE = 3;
	private final int REQUEST_PROMO = 4;

	private TextView m_TVUserpromo;
	private TextView m_TVSubmit;
	private TextView m_TVFillPasseger;
	private TextView m_TVFillInsurance;
	private TextView m_TVBill;
	private TextView m_TVAmount;
	private View m_VBill;
	private GuideView m_Guide;
	private View m_VCoachs;
	private View m_VPassegers;
	private View m_VInsurances;
	private Passeger m_Passeger;
	private LayoutInflater m_Inflater;
	private CoachSearchParams m_GoSearch;
	private CoachSearchParams m_BackSearch;
	private OrderHolder m_GoHolder;
	private OrderHolder m_BackHolder;
	private InsuranceHolder m_InsuranceHolder;
	private View m_GoView;
	private View m_BackView;
	/**
	 * True when a return search was passed. Only then are m_BackHolder and m_BackView built, so
	 * code that touches the back leg checks this flag or a null holder first.
	 */
	private boolean m_IsTwo;
	/**
	 * Created at most once, by guide in QR-scan mode.
	 */
	private Timer m_Time;
	/**
	 * Set by the timer's onFinish; from then on onClick shows the timeout message instead of
	 * submitting.
	 */
	private boolean m_HasTimeout;
	private boolean m_IsQrScan;
	private boolean m_NeedGuide;

	/**
	 * Ordinal labels for insured people in updateInsuranceViews. An entry is picked by the
	 * person's list index, and the table has five entries.
	 */
	private final String[] INSURNCESTR = { "一", "二", "三", "四", "五" };
	/**
	 * Field separator for Passeger text. toString joins name, mobile and idcard with it, and the
	 * String constructor splits on it.
	 */
	private final static String SPLITSTR = ";";
	private Promo m_Promo;
	/**
	 * Voucher amount returned by the coupon page. It is reset to 0 whenever the coach, insurance
	 * or discount context changes, and it is sent with the order only when above 0.
	 */
	private double m_UsedVouher;
	private ActivityService m_ActivityService;
	/**
	 * Coupons chosen on the coupon page. Their values are summed into the bill's coupon deduction,
	 * and their ids go with the order.
	 */
	private List<Coupon> m_Coupons = new ArrayList<Coupon>();
	private List<Coupon> m_UsedGift = new ArrayList<Coupon>();
	/**
	 * Written on ProcessInsuranceOpen's background thread. The insurance row becomes visible only
	 * when this is true and a ticket holder is filled.
	 */
	public boolean m_IsInsuranceOpen;
	/**
	 * The latest promotion fetch. updatePromo cancels it before starting another, and a cancelled
	 * AsyncTask does not run onPostExecute, so an older result cannot overwrite a newer one.
	 */
	private ProcessPromo m_ProcessPromo;
	private final int m_DelayTime = 3000;
	Random m_R = new Random();
	/**
	 * Re-rolled on each guide call. m_R.nextInt(10) > 7 holds only for 8 and 9, so it is true
	 * about one call in five; when true, the guide may prompt for a missing holder or unused
	 * discounts instead of showing refund rules.
	 */
	boolean noshowrefund;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_IsInsuranceOpen = false;
		// The ticket service is set up before anything else, because every background task here
		// calls m_TicketService.
		initTicketService();
		setContentView(R.layout.orderfill);
		m_IsQrScan = getIntent().getBooleanExtra("qrscan", false);
		m_NeedGuide = PageHelp.getToggleGuide(this);
		initHeader("订单填写", true);
		// Without a login the page waits for the login result. resultLogin then either closes the
		// page or runs initParam, so initParam runs only for a logged-in user.
		if (hasLogin()) {
			initParam();
		} else {
			goToLogin(REQUEST_LOGIN);
		}
	}

	private void initParam() {
		m_ActivityService = m_DataSource.getService(ActivityService.class);
		// Views are looked up before the insurance check starts, because its onSuccess and
		// onFailure touch m_TVFillInsurance.
		initPageView();
		new ProcessInsuranceOpen().execute();
		Intent intent = getIntent();
		m_GoSearch = (CoachSearchParams) intent.getSerializableExtra(GO_COACH_SERACH_PARAM);
		m_BackSearch = (CoachSearchParams) intent.getSerializableExtra(BACK_COACH_SERACH_PARAM);
		// Without outbound parameters there is nothing to order, so the page closes with its exit
		// animation.
		if (m_GoSearch == null) {
			this.finish();
			showAnimationOut();
		} else {
			m_Guide = (GuideView) this.findViewById(R.id.gv_guide);
			m_Guide.setOnGuideListener(this);
			m_Guide.show();
			m_IsTwo = m_BackSearch != null;
			// Holders are built before initCoachView because each row takes its label, colour and
			// tag from its holder. The go row is added first, so it sits above the return row in
			// m_VCoachs.
			m_GoHolder = new OrderHolder(m_GoSearch, m_IsTwo, true);
			m_GoView = initCoachView(m_GoHolder);
			if (m_IsTwo) {
				m_BackHolder = new OrderHolder(m_BackSearch, m_IsTwo, false);
				m_BackView = initCoachView(m_BackHolder);
			}
			// A fresh InsuranceHolder starts with ticketNumber 1, no insured people and
			// insuranceValue -1.
			m_InsuranceHolder = new InsuranceHolder();
			m_TVFillPasseger.setText(Html.fromHtml("填写取票人信息及购买数量\t" + PageHelp.addMainToText(DOT)));
			m_TVFillInsurance.setText(Html.fromHtml("填写保单信息\t[" + PageHelp.addColorToText("推荐", "green") + "]"));
			this.guide();
		}
	}

	private void initPageView() {
		m_Inflater = getLayoutInflater();
		m_VCoachs = this.findViewById(R.id.v_coachs);
		m_VPassegers = this.findViewById(R.id.v_passegers);
		m_VInsurances = this.findViewById(R.id.v_insurances);
		m_TVFillPasseger = (TextView) this.findViewById(R.id.tv_fillpasseger);
		m_TVFillInsurance = (TextView) this.findViewById(R.id.tv_fillinsuance);
		// Hidden until ProcessInsuranceOpen reports insurance as open and a ticket holder has been
		// filled; either of them may come first.
		m_TVFillInsurance.setVisibility(View.GONE);
		m_TVUserpromo = (TextView) this.findViewById(R.id.tv_userpromo);
		m_VBill = this.findViewById(R.id.v_bill);
		m_TVBill = (TextView) this.findViewById(R.id.tv_bill);
		m_TVAmount = (TextView) this.findViewById(R.id.tv_amount);
		m_TVSubmit = (TextView) this.findViewById(R.id.tv_submit);
		// The promotion caption and the bill stay hidden until there is something to show;
		// updateFeeList shows the bill once the fee text is non-empty.
		this.hideView(m_TVUserpromo, m_VBill);
		this.initclickListener(m_TVFillPasseger, m_TVFillInsurance, m_VBill, m_TVSubmit);
	}

	/**
	 * Inflates one leg's row, fills its title, colour and click target, and appends it to
	 * m_VCoachs. Coach details are filled in later by updateCoachView.
	 */
	private View initCoachView(OrderHolder holder) {
		View cv = m_Inflater.inflate(R.layout.order_single, null);
		View vcm = cv.findViewById(R.id.v_cost_mileage);
		TextView tvname = (TextView) cv.findViewById(R.id.tv_name);
		TextView tvchosecoach = (TextView) cv.findViewById(R.id.tv_chosecoach);
		TextView tvsubject = (TextView) cv.findViewById(R.id.tv_subject);
		TextView tvtime = (TextView) cv.findViewById(R.id.tv_time);
		String tname = holder.csp.getSubject();
		// With no subject in the search, the title falls back to the route name from the
		// persister. If the route is not stored, the title stays empty.
		if (Misc.isEmpty(tname)) {
			String id = UniteId.changeTypeKeepRemote(holder.csp.getRoute(), Route.class);
			Route r = m_DataSource.getPersister(Route.class).get(id);
			if (r != null)
				tname = r.getRouteName();
		}
		tvname.setText(tname);
		int color;
		if (holder.isGo) {
			color = getResources().getColor(R.color.main_color);
		} else {
			color = getResources().getColor(R.color.col_importment_jade);
		}
		View vsubjectBg = cv.findViewById(R.id.v_subjectback);
		vsubjectBg.setBackgroundColor(color);
		tvsubject.setTextColor(color);
		tvchosecoach.setText(Html.fromHtml("选择" + holder.subject + "班次\t" + PageHelp.addMainToText(DOT)));
		// The tag records which leg the row belongs to. Both rows share the id tv_chosecoach, so
		// clickChoseCoach reads this tag to pick the holder.
		tvchosecoach.setTag(holder.isGo);
		// The mileage and departure-time views stay hidden until a coach has been chosen and
		// updateCoachView fills them.
		this.hideView(vcm, tvtime);
		tvsubject.setText(holder.subject);
		tvchosecoach.setOnClickListener(this);
		((ViewGroup) m_VCoachs).addView(cv);
		return cv;
	}

	private void initclickListener(View... views) {
		for (View v : views) {
			v.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Coach rows of both legs share one id, so they are matched by id, not by field reference.
		// This test sits outside the else-if chain, so the chain below never handles a coach row.
		if (R.id.tv_chosecoach == id) {
			clickChoseCoach(v);
		}
		if (v == m_TVFillPasseger) {
			clickFillPasseger();
		} else if (v == m_TVFillInsurance) {
			clickFillInsurance();
		} else if (v == m_VBill) {
			clickUserCoupon();
		} else if (v == m_TVSubmit) {
			// Once the QR-scan timer has run out, submission is replaced by the timeout message.
			if (m_HasTimeout) {
				this.showmsg(ORDER_COMMIT_TIMEOUT_MSG);
			} else {
				clickSubmitOrder();
			}
		}
	}

	private void clickChoseCoach(View v) {
		// The tag was set from holder.isGo in initCoachView, so it unboxes to the leg of the
		// tapped row.
		boolean isgo = (boolean) v.getTag();
		Intent intent = new Intent(this, CoachActivity.class);
		OrderHolder holder = null;
		if (isgo) {
			holder = m_GoHolder;
		} else {
			holder = m_BackHolder;
		}
		intent.putExtra("object", holder);
		intent.putExtra("qrscan", m_IsQrScan);
		// For a round trip the other leg's holder is sent along with the holder being chosen.
		if (m_IsTwo)
			intent.putExtra("otherholder", isgo ? m_BackHolder : m_GoHolder);
		startActivityForResult(intent, REQUEST_COACH);
	}

	private void clickFillPasseger() {
		Intent intent = new Intent(this, OrderAddpassengerActivity.class);
		// The current count and ticket holder are passed so that the page opens with them.
		intent.putExtra("ticketnumber", m_InsuranceHolder.ticketNumber);
		intent.putExtra("object", m_Passeger);
		intent.putExtra("from", OrderFillActivity.class.getName());
		startActivityForResult(intent, REQUEST_PASSEGER);
	}

	private void clickFillInsurance() {
		// Insured people are filled per ticket holder and count, so the holder must be filled
		// first.
		if (m_Passeger == null) {
			this.showmsg("请先填写取票人信息与购买数量");
		} else {
			Intent intent = new Intent(this, OrderInsuranceInfoActivity.class);
			intent.putExtra("object", m_InsuranceHolder);
			intent.putExtra("from", OrderFillActivity.class.getName());
			startActivityForResult(intent, REQUEST_INSRUANCE);
		}
	}

	private void clickUserCoupon() {
		if (m_Passeger == null) {
			this.showmsg("请先填写取票人信息与购买数量");
		} else {
			// The coupon page needs the chosen coaches, so a missing choice is reported first:
			// both legs, then go, then back, each with its own message.
			if (m_IsTwo) {
				if (Misc.isEmpty(m_GoHolder.coachId) && Misc.isEmpty(m_BackHolder.coachId)) {
					this.showmsg("请选择班次!");
					return;
				}
				if (Misc.isEmpty(m_GoHolder.coachId)) {
					this.showmsg("请选择去程班次!");
					return;
				}
				if (Misc.isEmpty(m_BackHolder.coachId)) {
					this.showmsg("请选择返程班次!");
					return;
				}
			} else {
				if (Misc.isEmpty(m_GoHolder.coachId)) {
					this.showmsg("请选择班次!");
					return;
				}
			}
			Intent intent = new Intent(this, OrderFillCouponActivity.class);
			intent.putExtra("goCoach", m_GoHolder.coachId);
			if (m_IsTwo) {
				intent.putExtra("backCoach", m_BackHolder.coachId);
			}
			intent.putExtra("promo", m_Promo);
			intent.putExtra("purchasenum", m_InsuranceHolder.ticketNumber);
			intent.putExtra("usedVoucher", m_UsedVouher);
			// The currently chosen coupons go back to the coupon page, so it opens with them
			// selected.
			intent.putExtra("object", new OrderFillCouponActivity.CouponlistModel(m_Coupons));
			startActivityForResult(intent, REQUEST_PROMO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			resultLogin(resultCode, data);
		} else {
			// Results other than login are ignored when no intent comes back, so a child page
			// closed without data leaves the order state as it was.
			if (data != null) {
				if (requestCode == REQUEST_COACH) {
					resultCoach(resultCode, data);
				} else if (requestCode == REQUEST_PASSEGER) {
					resultPasseger(resultCode, data);
				} else if (requestCode == REQUEST_INSRUANCE) {
					resultInsurance(resultCode, data);
				} else if (requestCode == REQUEST_PROMO) {
					resultPromo(resultCode, data);
				}
				// The bill is rebuilt after every handled result, even when the handler has
				// already rebuilt it.
				updateFeeList();
			}
		}
	}

	private void resultPromo(int resultCode, Intent data) {
		// A missing voucher extra reads as -1 and keeps the old voucher value.
		if (RESULT_OK == resultCode) {
			double voucher = data.getDoubleExtra("usedVoucher", -1);
			if (voucher >= 0)
				m_UsedVouher = voucher;
			OrderFillCouponActivity.CouponlistModel cm = (OrderFillCouponActivity.CouponlistModel) data
					.getSerializableExtra("object");
			// The coupon list is replaced only when the page returned one; otherwise the earlier
			// choice stays.
			if (cm != null && cm.list != null) {
				m_Coupons = cm.list;
			}
			updateFeeList();
		}
		// When the page sets has_cardxianquan, both coaches are refreshed. ProcessUpdateAllCoach
		// resets the discounts and calls guide itself, so this returns early.
		if (data != null) {
			boolean needupdatecoach = data.getBooleanExtra("has_cardxianquan", false);
			if (needupdatecoach) {
				new ProcessUpdateAllCoach().execute();
				return;
			}
		}
		guide();
	}

	private void resultInsurance(int resultCode, Intent data) {
		m_InsuranceHolder = (InsuranceHolder) data.getSerializableExtra("object");
		// Insurance changes the amount the discounts apply to, so the chosen coupons and voucher
		// are dropped and must be chosen again.
		m_Coupons.clear();
		m_UsedGift.clear();
		m_UsedVouher = 0;
		updateInsuranceMsg();
		updateInsuranceViews();
		updateFeeList();
		guide();
	}

	private void resultPasseger(int resultCode, Intent data) {
		// With no count in the result, the count defaults to 1.
		int ticketnum = data.getIntExtra("ticketnumber", 1);
		m_Passeger = (Passeger) data.getSerializableExtra("object");
		// The same visibility test as ProcessInsuranceOpen.onSuccess, so the insurance row appears
		// whichever of the two finishes last.
		if (m_TVFillInsurance.getVisibility() == View.GONE && m_Passeger != null && m_IsInsuranceOpen) {
			m_TVFillInsurance.setVisibility(View.VISIBLE);
		}
		m_InsuranceHolder.defaultInsurance = m_Passeger;
		// Insured people are tied to the ticket count, so a new count clears them. The promotion
		// lookup takes the count, so it is fetched again; an unchanged count skips all of this.
		if (m_InsuranceHolder.ticketNumber != ticketnum) {
			m_InsuranceHolder.ticketNumber = ticketnum;
			m_InsuranceHolder.insurance.clear();
			updateInsuranceMsg();
			updateInsuranceViews();
			updatePromo();
		}
		updatePassegerMsg();
		updatePaegerViews();
		// Both coach rows are redrawn without price highlighting. A null back holder on a one-way
		// order returns at once.
		updateCoachView(m_GoHolder, false);
		updateCoachView(m_BackHolder, false);
		guide();
	}

	private void resultCoach(int resultCode, Intent data) {
		// The returned holder is not stored here. ProcessUpdateCoachPrice first refreshes the
		// coach from the ticket service and installs the holder only on success.
		if (resultCode != Activity.RESULT_CANCELED) {
			OrderHolder hd = (OrderHolder) data.getSerializableExtra("object");
			new ProcessUpdateCoachPrice(hd).execute();
		}
	}

	/**
	 * Fills one leg's row from its cached coach. It does nothing when the holder is null or no
	 * coach is cached for its coachId.
	 */
	private void updateCoachView(OrderHolder hd, boolean priceChanged) {
		if (hd == null)
			return;
		View cv;
		if (hd.isGo) {
			cv = m_GoView;
		} else {
			cv = m_BackView;
		}
		Coach coach = getCoach(hd.coachId);
		if (coach == null)
			return;
		StringBuffer sb = new StringBuffer();
		TextView tvcost = (TextView) cv.findViewById(R.id.tv_cost);
		TextView tvmileage = (TextView) cv.findViewById(R.id.tv_mileage);
		TextView tvchosecoach = (TextView) cv.findViewById(R.id.tv_chosecoach);
		TextView tvtime = (TextView) cv.findViewById(R.id.tv_time);
		String timecost = PageHelp.min2DHM(coach.getTimeCost());
		// The travel-time line is hidden when the minute count formats to empty text.
		if (Misc.isEmpty(timecost)) {
			this.hideView(tvcost);
		} else {
			tvcost.setText(hd.subject + "耗时：" + timecost);
			this.showView(tvcost);
		}
		// A flowing-departure text from the coach replaces the fixed departure time whenever it is
		// present.
		if (Misc.isEmpty(coach.getFlowDepart())) {
			tvtime.setText("发车时刻：" + PageHelp.formatShortTime(coach.getDepartTime()));
		} else {
			tvtime.setText(coach.getFlowDepart());
		}
		tvmileage.setText("线路里程：" + PageHelp.formatMileage(coach.getMileage()));
		sb.append(PageHelp.getDateText(coach.getDepartTime(), false));
		sb.append("\t/\t￥");
		String price = PageHelp.formatFee(getBuyPrice(hd));
		// A changed price is coloured so the user notices the refresh, for example a fare moving
		// from 50 to 55.
		if (priceChanged)
			price = PageHelp.addColorToText(price, "#F79709");
		sb.append(price);
		tvchosecoach.setText(Html.fromHtml(sb.toString()));
		this.showView(cv.findViewById(R.id.v_cost_mileage), tvtime);
		// The coach-type block is shown as soon as either the coach number or the bus type is
		// present.
		if (!Misc.isEmpty(coach.getCoachNumber())) {
			((TextView) cv.findViewById(R.id.tv_number)).setText("  班次号：" + coach.getCoachNumber());
			this.showView(cv.findViewById(R.id.lo_coach_type));
		}
		if (!Misc.isEmpty(coach.getBusType())) {
			((TextView) cv.findViewById(R.id.tv_bus_type)).setText(coach.getBusType());
			this.showView(cv.findViewById(R.id.lo_coach_type));
		}
	}

	/**
	 * Unit price of a leg, taken from the cached coach's full price. It is 0 when no coach is
	 * chosen or cached, so a leg without a coach adds nothing to the bill.
	 */
	private double getBuyPrice(OrderHolder hd) {
		Coach ch = getCoach(hd.coachId);
		return ch == null ? 0 : ch.getFullPrice();
	}

	private void resultLogin(int resultCode, Intent data) {
		// Cancelling login closes the order page, because initParam must not run without a user.
		if (resultCode == Activity.RESULT_CANCELED) {
			this.finish();
			showAnimationOut();
		} else {
			updateLoginUser();
			initParam();
		}
	}

	/**
	 * Looks up whatever the data source holds for the id and casts it to Coach.
	 */
	private Coach getCoach(String coachId) {
		return (Coach) m_DataSource.getObject(coachId);
	}

	/**
	 * 票价 + 保险 - 代金券 - 优惠券
	 */
	private double countrealAmount(double ticketprice, double insurance, double voucher, double coupon) {
		// Each operand is turned into a BigDecimal through Misc.toString and then combined. For
		// example, ticket 100, insurance 20, voucher 30 and coupon 80 give 10; a negative result
		// is not clamped here.
		return new BigDecimal(Misc.toString(ticketprice)).add(new BigDecimal(Misc.toString(insurance)))
				.subtract(new BigDecimal(Misc.toString(voucher))).subtract(new BigDecimal(Misc.toString(coupon)))
				.doubleValue();
	}

	/**
	 * Subtracts a promotion's present amount, for example 10 - 3 = 7. The result can be negative;
	 * getAmount clamps it afterwards.
	 */
	private double countrealAmount(double amount, double presentAmount) {
		return new BigDecimal(Misc.toString(amount)).subtract(new BigDecimal(Misc.toString(presentAmount)))
				.doubleValue();
	}

	/**
	 * Joins the two legs into one bill. Ticket and insurance amounts are added leg by leg, while
	 * the voucher, coupons and promotion belong to the whole order and are added once.
	 */
	private Price mergerPrice(Price go, Price back) {
		Price p = new Price();
		p.ticketprice = go.ticketprice + back.ticketprice;
		p.insurance = go.insurance + back.insurance;
		p.voucher = m_UsedVouher;
		// cashFee is per ticket per leg, so it is multiplied by the count here. For example, go
		// 30, back 0 and 2 tickets give 60.
		p.cashFee = (go.cashFee + back.cashFee) * m_InsuranceHolder.ticketNumber;
		p.sb.append(go.sb).append(back.sb);
		if (p.voucher > 0)
			p.sb.append("使用代金券：" + PageHelp.formatFee(p.voucher) + "元\n");
		// Coupons are summed, then grouped by formatted face value into value-times-count lines.
		// For example, coupons 5, 5 and 10 give a deduction of 20 with lines for 5 x 2 and 10 x 1;
		// the line order follows the HashMap.
		Map<String, Integer> map = new HashMap<String, Integer>();
		if (m_Coupons.size() > 0) {
			for (Coupon cp : m_Coupons) {
				p.coupon += cp.getValue();
				String key = PageHelp.formatFee(cp.getValue());
				Integer value = map.get(key);
				map.put(key, value == null ? 1 : value.intValue() + 1);
			}
			p.sb.append("使用优惠券：\n");
			for (String key : map.keySet()) {
				p.sb.append("面额" + key + "元/张	x	" + map.get(key) + "张\n");
			}
		}
		if (m_Promo != null) {
			String promoMsg = m_Promo.getCaption();
			if (!Misc.isEmpty(promoMsg)) {
				// promoStart and promoDest record where the caption sits in the bill text, which
				// hasPromoMsg and updateFeeList read.
				p.promoStart = p.sb.length();
				p.sb.append(promoMsg).append("\n");
				p.promoDest = p.sb.length();
			}
			// The red call to action names vouchers, coupons or both, joined by a connector when
			// both are allowed. It is appended only when the promotion allows at least one.
			boolean isshow = m_Promo.isCanUseCoupon() || m_Promo.isCanUserVoucher();
			StringBuilder nsb = new StringBuilder();
			if (isshow)
				nsb.append("点击这里使用");
			if (m_Promo.isCanUserVoucher())
				nsb.append("代金券");
			if (m_Promo.isCanUseCoupon()) {
				if (m_Promo.isCanUserVoucher())
					nsb.append("及");
				nsb.append("优惠券");
			}
			if (isshow) {
				String text = PageHelp.addColorToText(nsb.toString(), "#FF0000");
				p.sb.append(text);
			}
			if (p.sb.toString().endsWith("\n")) {
				p.sb.setLength(p.sb.length() - 2);
			}
		}
		return p;
	}

	/**
	 * Uses Double.toString for each operand, so new BigDecimal sees 0.1 as exactly 0.1; mul(0.1,
	 * 3) returns 0.3 instead of 0.30000000000000004.
	 */
	public double mul(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.multiply(b2).doubleValue();
	}

	/**
	 * Builds one leg's price and its bill lines. A null holder gives an all-zero Price, so a
	 * one-way order merges with an empty back leg.
	 */
	private Price getCoachPrice(OrderHolder holder) {
		Price p = new Price();
		if (holder == null)
			return p;
		Coach coach = getCoach(holder.coachId);
		double buyprice = getBuyPrice(holder);
		if (coach != null) {
			int number = m_InsuranceHolder.ticketNumber;
			// Only special-price coaches carry a cash fee. It stays per ticket here, and
			// mergerPrice multiplies it by the count.
			if (coach.isTejia()) {
				p.cashFee = coach.getCashFee();
			}
			// For example, 2 tickets at 50 give a ticket price of 100, listed as 50 per ticket x 2
			// = 100.
			p.ticketprice = number * buyprice;
			p.sb.append(holder.subject + ":");
			p.sb.append(PageHelp.formatFee(buyprice));
			p.sb.append("元/张	x	");
			p.sb.append(number);
			p.sb.append("张=");
			p.sb.append(PageHelp.formatFee(p.ticketprice));
			p.sb.append("元\n");
			// Both legs read the same insured list and value, so a round trip charges insurance on
			// each leg. For example, 10 per policy x 2 insured is 20 per leg and 40 in total.
			int inurancesize = m_InsuranceHolder.insurance.size();
			int inuranceValue = m_InsuranceHolder.insuranceValue;
			if (inurancesize > 0) {
				p.insurance = inuranceValue * inurancesize;
				p.sb.append(holder.subject + "保险：\n");
				p.sb.append(inuranceValue);
				p.sb.append("元/份	x	");
				p.sb.append(inurancesize);
				p.sb.append("份=");
				p.sb.append(PageHelp.formatFee(p.insurance));
				p.sb.append("元\n");
			}
		}
		return p;
	}

	private Price getPrice() {
		return mergerPrice(getCoachPrice(m_GoHolder), getCoachPrice(m_BackHolder));
	}

	private void updateFeeList() {
		Price price = getPrice();
		// getAmount may append the insurance note to price.sb, so hasFee is measured after it has
		// run.
		double amount = price.getAmount();
		StringBuilder sb = price.sb;
		final boolean hasFee = sb.length() > 0;
		// The bill is hidden first and shown again only when there is fee text, so clearing every
		// choice also hides it.
		hideView(m_VBill);
		if (hasFee) {
			showView(m_VBill);
			// When a promotion caption was recorded, the last character of the bill text is
			// dropped before display.
			if (price.hasPromoMsg() && price.promoDest <= price.sb.length()) {
				if (price.promoDest == price.sb.length())
					price.promoDest--;
				sb = new StringBuilder(sb.subSequence(0, sb.length() - 1));
			}
		}
		// Html.fromHtml treats raw newlines as spaces, so they become break tags to keep one bill
		// item per line.
		String str = sb.toString().replaceAll("\\n", "<br/>");
		m_TVBill.setText(hasFee ? Html.fromHtml(str) : "");
		StringBuilder amountString = new StringBuilder();
		// With a cash fee, only the online part is shown. For example, amount 110 and cash fee 60
		// show ¥50; with no fee text, ¥0 is shown.
		if (price.cashFee > 0) {
			double showpay = getshowpay(amount, price.cashFee);
			amountString.append("￥").append(hasFee ? PageHelp.formatFee(showpay) : "0");
		} else {
			amountString.append("￥").append(hasFee ? PageHelp.formatFee(amount) : "0");
		}
		m_TVAmount.setText(amountString.toString());
	}

	/**
	 * With insured people, the row shows price x count and an edit prompt; with none, it shows the
	 * fill prompt with a green marker.
	 */
	private void updateInsuranceMsg() {
		List<Passeger> list = m_InsuranceHolder.insurance;
		StringBuilder sb = new StringBuilder();
		if (list.size() > 0) {
			sb.append("保险:");
			sb.append(m_InsuranceHolder.insuranceValue);
			sb.append("元/份	x	");
			sb.append(list.size());
			sb.append("份	");
			sb.append("	修改保单信息");
		} else {
			sb.append("填写保单信息\t[");
			sb.append(PageHelp.addColorToText("推荐", "#54cfb6"));
			sb.append("]");
		}
		m_TVFillInsurance.setText(Html.fromHtml(sb.toString()));
	}

	/**
	 * The list is rebuilt from scratch on each call, so removals show too. Each person is labelled
	 * with the INSURNCESTR entry at the same index.
	 */
	private void updateInsuranceViews() {
		List<Passeger> list = m_InsuranceHolder.insurance;
		ViewGroup vgroup = (ViewGroup) m_VInsurances;
		vgroup.removeAllViews();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Passeger psg = list.get(i);
			View view = m_Inflater.inflate(R.layout.include_passeger_item, null);
			((TextView) view.findViewById(R.id.tv_name)).setText("保单人 " + INSURNCESTR[i] + "：" + psg.name);
			((TextView) view.findViewById(R.id.tv_idcard)).setText("身份证号：" + psg.idcard);
			((TextView) view.findViewById(R.id.tv_mobile)).setText("手机号码：" + psg.mobile);
			vgroup.addView(view);
		}
	}

	private void updatePassegerMsg() {
		StringBuilder sb = new StringBuilder();
		// A round trip counts sets and a one-way order counts tickets, using the same
		// ticketNumber.
		sb.append(m_IsTwo ? "双程" : "单程");
		sb.append("	x	");
		sb.append(m_InsuranceHolder.ticketNumber);
		sb.append(m_IsTwo ? "套" : "张");
		sb.append("	");
		sb.append("	修改取票人");
		m_TVFillPasseger.setText(sb.toString());
	}

	/**
	 * Shows only the one ticket holder, replacing any earlier entry; it does nothing while no
	 * holder is set.
	 */
	private void updatePaegerViews() {
		if (m_Passeger != null) {
			ViewGroup vgroup = (ViewGroup) m_VPassegers;
			vgroup.removeAllViews();
			View view = m_Inflater.inflate(R.layout.include_passeger_item, null);
			((TextView) view.findViewById(R.id.tv_name)).setText("姓        名：" + m_Passeger.name);
			((TextView) view.findViewById(R.id.tv_idcard)).setText("身份证号：" + m_Passeger.idcard);
			((TextView) view.findViewById(R.id.tv_mobile)).setText("手机号码：" + m_Passeger.mobile);
			vgroup.addView(view);
		}
	}

	/**
	 * Drops the chosen discounts and hides the promotion caption. m_Promo itself is kept until the
	 * next ProcessPromo result replaces it.
	 */
	private void resetActivityInfo() {
		hideView(m_TVUserpromo);
		m_Coupons.clear();
		m_UsedGift.clear();
		m_UsedVouher = 0;
	}

	private void updatePromo() {
		if (m_ProcessPromo != null) {
			m_ProcessPromo.cancel(true);
		}
		m_ProcessPromo = new ProcessPromo();
		m_ProcessPromo.execute();
	}

	/**
	 * Shows a one-off dialog when a chosen special-price coach carries a cash fee to be paid at
	 * the station.
	 */
	private void showTejiaTip() {
		String content = null;
		Coach gocoach = getCoach(m_GoHolder.coachId);
		Coach backcoach = null;
		if (m_IsTwo && m_BackHolder.coachId != null) {
			backcoach = getCoach(m_BackHolder.coachId);
		}
		// A round trip needs both coaches cached, so the tip waits until both legs are chosen.
		if (gocoach == null || (m_IsTwo && backcoach == null))
			return;
		// The text is chosen by which legs are special-price with a cash fee: both, go only, or
		// back only.
		if (m_IsTwo) {
			if (gocoach.isTejia() && gocoach.getCashFee() > 0 && backcoach.isTejia() && backcoach.getCashFee() > 0) {
				content = "去程、返程班次在线支付成功后，需凭线圈客户端订单交易完成页，到发车站指定窗口付齐余款并领取纸质车票。订单交易完成页需以线圈客户端打开，截图及转发无效。";
			} else if (gocoach.isTejia() && gocoach.getCashFee() > 0) {
				content = "去程班次在线支付成功后，需凭线圈客户端订单交易完成页，到发车站指定窗口付齐余款并领取纸质车票。订单交易完成页需以线圈客户端打开，截图及转发无效。";
			} else if (backcoach.isTejia() && backcoach.getCashFee() > 0) {
				content = "返程班次在线支付成功后，需凭线圈客户端订单交易完成页，到发车站指定窗口付齐余款并领取纸质车票。订单交易完成页需以线圈客户端打开，截图及转发无效。";
			}
		} else {
			if (gocoach.isTejia() && gocoach.getCashFee() > 0) {
				content = "本班次在线支付成功后，需凭线圈客户端订单交易完成页，到发车站指定窗口付齐余款并领取纸质车票。订单交易完成页需以线圈客户端打开，截图及转发无效。";
			}
		}
		if (Misc.isEmpty(content))
			return;
		// The preference key is the class name. Once the user ticks the dialog's checkbox and
		// confirms, the flag is true and the tip is skipped from then on.
		String key = OrderFillActivity.class.getName();
		if (m_Sp.getBoolean(key, false))
			return;
		AlertDialog alert = new AlertDialog(this, "温馨提示", content);
		alert.setExtraCheckBox(null, false);
		alert.setOnNegativeClickListener(null);
		alert.setPostiveText("我知道了");
		alert.setCanceledOnTouchOutside(false);
		alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
			@Override
			public void onPositiveClick(View view, AlertDialog alertDialog) {
				// The checkbox state is stored on confirm, so confirming without ticking writes
				// false and the tip appears again next time.
				m_Sp.edit().putBoolean(key, alertDialog.isChecked()).commit();
			}
		});
		alert.show();
	}

	/**
	 * Together with the isEnabled check, synchronized means a second tap does nothing while an
	 * order is being created. The button is re-enabled by ProcessCreateOder on success, failure or
	 * cancel.
	 */
	private synchronized void clickSubmitOrder() {
		if (!m_TVSubmit.isEnabled())
			return;
		// Checks run in this order: go coach, back coach, ticket holder, cached coach data, then
		// purchasability. Each failure shows its message and returns.
		if (m_GoHolder.coachId == null) {
			this.showmsg("请选择" + m_GoHolder.subject + "班次");
			return;
		}
		if (m_IsTwo && m_BackHolder.coachId == null) {
			this.showmsg("请选择" + m_BackHolder.subject + "班次");
			return;
		}
		if (m_Passeger == null) {
			this.showmsg("请填写取票人信息和购票数量");
			return;
		}
		OrderParams op = new OrderParams();
		Coach goCoach = getCoach(m_GoHolder.coachId);
		if (goCoach == null) {
			showmsg("去程班次信息有误");
			return;
		}
		op.setGoCaoch(goCoach);
		op.setGoCount(m_InsuranceHolder.ticketNumber);
		// The same holder text, count and insured list are used for both legs.
		String passager = m_Passeger.toString();
		op.setGoPassenger(passager);
		op.setInsuranceType(m_InsuranceHolder.insuranceValue);
		op.setGoInsurances(exchangeInsurance(m_InsuranceHolder.insurance));
		if (m_IsTwo) {
			Coach backCoach = getCoach(m_BackHolder.coachId);
			if (backCoach == null) {
				showmsg("返程班次信息有误");
				return;
			}
			op.setBackCoach(backCoach);
			op.setBackCount(m_InsuranceHolder.ticketNumber);
			op.setBackPassenger(passager);
			op.setInsuranceType(m_InsuranceHolder.insuranceValue);
			op.setBackInsrances(exchangeInsurance(m_InsuranceHolder.insurance));
			// Purchasability is checked before the button is disabled, so after one of these
			// dialogs the user can change coaches and submit again.
			if (!goCoach.isCanBuy() && !backCoach.isCanBuy()) {
				this.showdialog("当前选择的去、返程班次已不可购买，请重新选择班次！");
				return;
			} else if (!goCoach.isCanBuy()) {
				this.showdialog("当前选择的去程班次已不可购买，请重新选择去程班次！");
				return;
			} else if (!backCoach.isCanBuy()) {
				this.showdialog("当前选择的返程班次已不可购买，请重新选择返程班次！");
				return;
			}
		} else if (!goCoach.isCanBuy()) {
			this.showdialog("当前选择的班次已不可购买，请重新选择班次！");
			return;
		}
		m_TVSubmit.setEnabled(false);
		// The voucher and coupons are attached only when chosen, so an order without discounts
		// carries neither.
		if (m_UsedVouher > 0) {
			op.setVoucher(m_UsedVouher);
		}
		if (m_Coupons.size() > 0) {
			op.setRebateCoupons(exchangRebateCoupons());
		}
		new ProcessCreateOder().execute(op);
	}

	/**
	 * A null list gives null. Otherwise each person becomes its name;mobile;idcard text.
	 */
	private ArrayList<String> exchangeInsurance(List<Passeger> list) {
		ArrayList<String> psgs;
		if (list == null) {
			psgs = null;
		} else {
			psgs = new ArrayList<String>(list.size());
			for (int i = 0; i < list.size(); i++) {
				psgs.add(list.get(i).toString());
			}
		}
		return psgs;
	}

	/**
	 * The order carries only coupon ids; their values stay on this page.
	 */
	private ArrayList<String> exchangRebateCoupons() {
		ArrayList<String> coupons = new ArrayList<String>();
		for (Coupon cn : m_Coupons) {
			coupons.add(cn.getCouponId());
		}
		return coupons;
	}

	/**
	 * Ticket holder or insured person. It moves between pages as a Serializable extra and goes
	 * into the order as name;mobile;idcard text.
	 */
	public static class Passeger implements Serializable {
		private static final long serialVersionUID = -8230365213806206815L;
		public String name;
		public String mobile;
		public String idcard;

		/**
		 * The parameters come in name, idcard, mobile order, while toString writes name, mobile,
		 * idcard.
		 */
		public Passeger(String name, String idcard, String mobile) {
			this.name = name;
			this.mobile = mobile;
			this.idcard = idcard;
		}

		/**
		 * Fields are set only when splitting gives exactly three parts. Otherwise they stay null:
		 * "a;b" gives 2 parts, and so does "a;b;", because split drops trailing empty parts.
		 */
		public Passeger(String psginfo) {
			String[] arr = Misc.toString(psginfo).split(SPLITSTR);
			if (arr.length == 3) {
				this.name = arr[0];
				this.mobile = arr[1];
				this.idcard = arr[2];
			}
		}

		public Passeger() {
		}

		public Passeger(UsualPassenger usp) {
			this(usp.getName(), usp.getIdCard(), usp.getMobile());
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(name).append(SPLITSTR).append(mobile).append(SPLITSTR).append(idcard);
			return sb.toString();
		}
	}

	/**
	 * Insurance choices and ticket count, passed whole to the insurance page and replaced by the
	 * copy it returns.
	 */
	public static class InsuranceHolder implements Serializable {
		private static final long serialVersionUID = 7843159874542282961L;
		public Passeger defaultInsurance;
		public List<Passeger> insurance = new ArrayList<Passeger>();
		/**
		 * Stays at -1 until the insurance page sets a value; the bill shows insurance only when
		 * the list is non-empty.
		 */
		public int insuranceValue = -1;
		public int ticketNumber = 1;

		/**
		 * Returns at least 1, so with no insured people it still reports one.
		 */
		public int getInsuranceSize() {
			int size = insurance.size();
			if (size <= 0)
				size = 1;
			return size;
		}

		public boolean hasFillInSurance() {
			return insurance.size() > 0;
		}

	}

	/**
	 * One leg's choice, passed between pages. coachId stays null until the coach page returns a
	 * coach.
	 */
	public static class OrderHolder implements Serializable {
		private static final long serialVersionUID = -707848779593300558L;
		public CoachSearchParams csp;
		public String coachId;
		public String subject;
		public boolean isTwo, isGo, isFans;
		public Date deptDate;

		/**
		 * subject labels the leg in rows, messages and bill lines: outbound or return for a round
		 * trip, single for a one-way order.
		 */
		public OrderHolder(CoachSearchParams csp, boolean isTow, boolean isGo) {
			this.csp = csp;
			this.isTwo = isTow;
			this.isGo = isGo;
			if (isTow) {
				subject = isGo ? "去程" : "返程";
			} else {
				subject = "单程";
			}
		}
	}

	/**
	 * 提交订单
	 */
	private class ProcessCreateOder extends AbstractAsyncTask<OrderParams, Integer> {

		public ProcessCreateOder() {
			// Shows a blocking progress message while the order is created.
			super(OrderFillActivity.this, "下单中…", true, false);
		}

		private OrderParams ops;
		private Order order;

		@Override
		protected Boolean doInBackground(OrderParams... params) {
			// The QR-scan flag is set on the parameters here, so clickSubmitOrder does not have
			// to.
			ops = params[0];
			ops.setIsQrScan(m_IsQrScan);
			this.order = m_TicketService.createOrder(ops);
			// Success means createOrder returned an order; a null order goes to onFailure.
			return order != null ? true : false;
		}

		@Override
		protected void onCancel() {
			m_TVSubmit.setEnabled(true);
		}

		@Override
		protected void onSuccess() {
			m_TVSubmit.setEnabled(true);
			Intent intent = new Intent(OrderFillActivity.this, OrderActivity.class);
			// The order page is opened with the new order's remote id.
			intent.putExtra("object", order.getPersistenceId().getRemoteId());
			intent.putExtra("from_orderfill", true);
			startActivity(intent);
		}

		/**
		 * Failure re-enables submit and refreshes both coaches, because price or availability may
		 * have changed; the refresh re-checks purchasability.
		 */
		@Override
		protected void onFailure() {
			onCancel();
			new ProcessUpdateAllCoach().execute();
		}
	}

	private class ProcessInsuranceOpen extends AbstractAsyncTask<Void, Integer> {
		public ProcessInsuranceOpen() {
			super(OrderFillActivity.this, "", false, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			m_IsInsuranceOpen = m_SystemService.isInsuranceOpen();
			return m_IsInsuranceOpen;
		}

		@Override
		protected void onSuccess() {
			if (m_IsInsuranceOpen && m_Passeger != null) {
				m_TVFillInsurance.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onFailure() {
			m_TVFillInsurance.setVisibility(View.GONE);
		}
	}

	/**
	 * Online part of a special-price fare: amount minus cash fee, clamped at 0. For example, 110 -
	 * 60 = 50, and 40 - 60 gives 0.
	 */
	private double getshowpay(double amount, double cashfee) {
		double sp = new BigDecimal(Misc.toString(amount)).subtract(new BigDecimal(Misc.toString(cashfee)))
				.doubleValue();
		if (sp <= 0)
			sp = 0;
		return sp;
	}

	/**
	 * 获取适用于所选班次的优惠活动
	 */
	private class ProcessPromo extends AsyncTask<Void, Integer, Promo> {

		/**
		 * The promotion is looked up for the chosen coaches and ticket count; the back coach is
		 * null for a one-way order.
		 */
		@Override
		protected Promo doInBackground(Void... params) {
			Coach go = getCoach(m_GoHolder.coachId);
			Coach back = null;
			if (m_IsTwo) {
				back = getCoach(m_BackHolder.coachId);
			}
			return m_ActivityService.getSuitPromo(go, back, m_InsuranceHolder.ticketNumber);
		}

		@Override
		protected void onPostExecute(Promo result) {
			// A result is applied only when needExcute accepts this task and the lookup returned a
			// promotion; a null result keeps the previous m_Promo.
			if (needExcute(this) && result != null) {
				m_Promo = result;
				StringBuilder sb = new StringBuilder();
				if (!Misc.isEmpty(m_Promo.getCaption())) {
					sb.append(m_Promo.getCaption().replaceAll("\\n", "\n"));
				}
				m_TVUserpromo.setText(sb.toString());
				updateFeeList();
				guide();
			}
		}

	}

	/**
	 * Running totals and bill text for one leg or the merged order. Its getAmount reads m_Promo
	 * and m_InsuranceHolder from the activity.
	 */
	private class Price {
		double ticketprice;
		double insurance;
		double voucher;
		double coupon;
		double cashFee;
		StringBuilder sb = new StringBuilder();
		/**
		 * Both start at 0, so hasPromoMsg is false unless mergerPrice recorded a caption range.
		 */
		int promoStart;
		int promoDest;

		public boolean hasPromoMsg() {
			return promoStart >= 0 && promoDest > promoStart;
		}

		/**
		 * The total is ticket + insurance - voucher - coupon - present amount, clamped at 0. For
		 * example, 100 + 20 - 30 - 80 = 10; with a present of 15 it becomes -5 and is clamped to
		 * 0.
		 */
		public double getAmount() {
			double price = new BigDecimal(Misc.toString(ticketprice)).subtract(new BigDecimal(Misc.toString(voucher)))
					.subtract(new BigDecimal(Misc.toString(coupon))).doubleValue();
			double presentAmount = 0;
			if (m_Promo != null) {
				presentAmount = m_Promo.getPresentAmount();
			}
			if (presentAmount > 0)
				price = countrealAmount(price, presentAmount);
			// The note is added when discounts already use up the ticket price and insurance was
			// bought. For example, ticket 100 with discounts 110 gives -10 and adds the note; the
			// insurance is still charged in the total.
			if (voucher > 0 || coupon > 0 || presentAmount > 0) {
				if (price <= 0 && m_InsuranceHolder.insurance != null && m_InsuranceHolder.insurance.size() > 0) {// 关键在于票价小于代金券的使用
					sb.append("\n注：购买的保险不能使用优惠券或代金券抵扣\n");
				}
			}
			double amount = countrealAmount(ticketprice, insurance, voucher, coupon);
			if (presentAmount > 0)
				amount = countrealAmount(amount, presentAmount);
			if (amount <= 0)
				amount = 0;
			return amount;
		}
	}

	@Override
	public void onGuide(View view, GuideView guideView) {
		Coach gocoach = getCoach(m_GoHolder.coachId);
		Coach backcoach = null;
		if (m_IsTwo && m_BackHolder.coachId != null) {
			backcoach = getCoach(m_BackHolder.coachId);
		}
		boolean hastejia = (gocoach != null && gocoach.isTejia() && gocoach.getCashFee() > 0)
				|| (m_IsTwo && backcoach != null && backcoach.isTejia() && backcoach.getCashFee() > 0);
		// Help is shown when guides are switched on, or in QR-scan mode when a chosen coach has a
		// station cash fee.
		if (m_NeedGuide || (m_IsQrScan && hastejia)) {
			if (hasLogin()) {
				if (m_IsQrScan) {
					this.showHelper("本次扫码购票需要在限定时间内填写订单。");
				} else if (m_GoHolder.coachId == null) {
					this.showHelper("在填写订单时，请先选择班次，然后填写取票人信息，最后选择购票优惠。");
				} else if (m_IsTwo && m_BackHolder.coachId == null) {
					this.showHelper("在填写订单时，请先选择班次，然后填写取票人信息，最后选择购票优惠。");
				} else if (m_IsTwo && gocoach.isTejia() && gocoach.getCashFee() > 0 && backcoach.isTejia()
						&& backcoach.getCashFee() > 0) {
					this.showHelper(gocoach.getGetTicketWay() + "<br>" + gocoach.getRefoundWay() + "<br>"
							+ backcoach.getGetTicketWay() + "<br>" + backcoach.getRefoundWay());
				} else if (gocoach.isTejia() && gocoach.getCashFee() > 0) {
					this.showHelper(gocoach.getGetTicketWay() + "<br>" + gocoach.getRefoundWay());
				} else if (m_IsTwo && backcoach.isTejia() && backcoach.getCashFee() > 0) {
					this.showHelper(backcoach.getGetTicketWay() + "<br>" + backcoach.getRefoundWay());
				} else if (m_Passeger == null && noshowrefund) {
					this.showHelper("在填写订单时，请先选择班次，然后填写取票人信息，最后选择购票优惠。");
				} else if (m_Promo != null && (m_Promo.isCanUseCoupon() || m_Promo.isCanUserVoucher())
						&& m_UsedVouher <= 0 && m_Coupons.isEmpty() && noshowrefund) {
					this.showHelper("在填写订单时，请先选择班次，然后填写取票人信息，最后选择购票优惠。");
				} else {
					// The refund text is built from the chosen coaches; when it is empty, a
					// general help message is shown.
					StringBuilder sb = getRefundWayMsg(gocoach, backcoach);
					if (sb.length() > 0) {
						this.showHelper(sb.toString());
					} else {
						this.showmsg(HelperActivity.XIAOQUAN_HELP);
					}
				}
			}
		}
	}

	private void showHelper(String content) {
		startActivity(new Intent(this, HelperActivity.class).putExtra("object", content));
	}

	@Override
	public void guide() {
		// Re-rolled on every call, so the holder and discount prompts below appear only now and
		// then.
		noshowrefund = m_R.nextInt(10) > 7;
		Coach gocoach = getCoach(m_GoHolder.coachId);
		Coach backcoach = null;
		if (m_IsTwo && m_BackHolder.coachId != null) {
			backcoach = getCoach(m_BackHolder.coachId);
		}
		StringBuilder sb = getRefundWayMsg(gocoach, backcoach);
		// True when a chosen leg is a special-price coach with a cash fee; a back coach counts
		// only on a round trip.
		boolean hastejia = (gocoach != null && gocoach.isTejia() && gocoach.getCashFee() > 0)
				|| (m_IsTwo && backcoach != null && backcoach.isTejia() && backcoach.getCashFee() > 0);
		if (m_NeedGuide || (m_IsQrScan && hastejia)) {
			if (hasLogin()) {
				m_Guide.hideButton();
				if (m_IsQrScan) {
					// QR-scan mode starts one 180000 ms countdown with 1000 ms ticks, three
					// minutes of one-second updates. Later calls leave the running timer as it is.
					if (m_Time == null) {
						m_Time = new Timer(180000, 1000);
						m_Time.start();
					}
				} else if (m_GoHolder.coachId == null) {
					m_Guide.showGuideText("请选择" + m_GoHolder.subject + "班次", 3000);
				} else if (m_IsTwo && m_BackHolder.coachId == null) {
					m_Guide.showGuideText("请选择" + m_BackHolder.subject + "班次", 3000);
				} else if (m_IsTwo && gocoach.isTejia() && gocoach.getCashFee() > 0 && backcoach.isTejia()
						&& backcoach.getCashFee() > 0) {
					// The deposit and the station balance come from the full bill. For example, an
					// amount of 110 and a cash fee of 60 give a deposit of 50 and a balance of 60.
					Price price = getPrice();
					double amount = price.getAmount();
					double showpay = getshowpay(amount, price.cashFee);
					String text = "该双程班次为特价票，线上立付订金" + PageHelp.formatFee(showpay) + "元，现场付齐余款"
							+ PageHelp.formatFee(price.cashFee) + "元，" + PageHelp.addMainToText("订金不退，电子凭证截图转发无效") + "。";
					m_Guide.showGuideText(Html.fromHtml(text));
				} else if (gocoach.isTejia() && gocoach.getCashFee() > 0) {
					Price price = getPrice();
					double amount = price.getAmount();
					double showpay = getshowpay(amount, price.cashFee);
					String text = (m_IsTwo ? m_GoHolder.subject : "本") + "班次为特价票，线上立付订金"
							+ PageHelp.formatFee(showpay) + "元，现场付齐余款" + PageHelp.formatFee(price.cashFee) + "元，"
							+ PageHelp.addMainToText("订金不退，电子凭证截图转发无效") + "。";
					m_Guide.showGuideText(Html.fromHtml(text));
				} else if (m_IsTwo && backcoach.isTejia() && backcoach.getCashFee() > 0) {
					Price price = getPrice();
					double amount = price.getAmount();
					double showpay = getshowpay(amount, price.cashFee);
					String text = m_BackHolder.subject + "班次为特价票，线上立付订金" + PageHelp.formatFee(showpay) + "元，现场付齐余款"
							+ PageHelp.formatFee(price.cashFee) + "元，" + PageHelp.addMainToText("订金不退，电子凭证截图转发无效") + "。";
					m_Guide.showGuideText(Html.fromHtml(text), 3000);
				} else if (m_Passeger == null && noshowrefund) {
					m_Guide.showGuideText("请填写取票人信息", 3000);
				} else if (noshowrefund && m_Promo != null && (m_Promo.isCanUseCoupon() || m_Promo.isCanUserVoucher())
						&& m_UsedVouher <= 0 && m_Coupons.isEmpty()) {
					m_Guide.showGuideText("请选择购票优惠", 3000);
				} else {
					// The fallback shows the refund and change rules for 5000 ms.
					m_Guide.showGuideText(sb.toString(), 5000);
				}
			}
		}
	}

	/**
	 * Builds one refund and change line per chosen leg. With no go coach the text is empty, and
	 * the back line is added only on a round trip with a cached back coach.
	 */
	private StringBuilder getRefundWayMsg(Coach gocoach, Coach backcoach) {
		StringBuilder sb = new StringBuilder();
		if (gocoach != null) {
			boolean hasgo = gocoach != null;
			boolean hasback = m_IsTwo && backcoach != null;
			if (hasgo) {
				sb.append((m_IsTwo ? m_GoHolder.subject : "该") + "班次");
				// The four combinations of online refund and online change each get their own
				// wording.
				if (gocoach.isCanRefund() && gocoach.isCanAlterTicket()) {
					sb.append("支持在线退票、改签");
				} else if (!gocoach.isCanRefund() && gocoach.isCanAlterTicket()) {
					sb.append("支持在线改签，退票需在站场办理");
				} else if (gocoach.isCanRefund() && !gocoach.isCanAlterTicket()) {
					sb.append("支持在线退票，改签需在站场办理");
				} else {
					sb.append("退票及改签需在站场办理");
				}
				// A newline separates the two legs; the last line ends with a full stop.
				sb.append(hasback ? "\n" : "。");
			}
			if (hasback) {
				sb.append(m_BackHolder.subject + "班次");
				if (backcoach.isCanRefund() && backcoach.isCanAlterTicket()) {
					sb.append("支持在线退票、改签");
				} else if (!backcoach.isCanRefund() && backcoach.isCanAlterTicket()) {
					sb.append("支持在线改签，退票需在站场办理");
				} else if (backcoach.isCanRefund() && !backcoach.isCanAlterTicket()) {
					sb.append("支持在线退票，改签需在站场办理");
				} else {
					sb.append("退票及改签需在站场办理");
				}
				sb.append("。");
			}
		}
		return sb;
	}

	/**
	 * 重新获取所选班次信息
	 */
	private class ProcessUpdateAllCoach extends AbstractAsyncTask<Void, Void> {
		public ProcessUpdateAllCoach() {
			super(OrderFillActivity.this, "数据更新中", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The go coach is always refreshed, the back coach only when chosen. Refreshed coaches
			// get a new timestamp.
			Coach gocoach = m_TicketService.updateCoachMsg(getCoach(m_GoHolder.coachId).getPersistenceId()
					.getRemoteId());
			if (gocoach != null)
				gocoach.markTimestamp();
			if (m_IsTwo && m_BackHolder.coachId != null) {
				Coach backcoach = m_TicketService.updateCoachMsg(getCoach(m_BackHolder.coachId).getPersistenceId()
						.getRemoteId());
				if (backcoach != null)
					backcoach.markTimestamp();
			}
			// The task always reports success, so onSuccess redraws even when a refresh returned
			// null.
			return true;
		}

		@Override
		protected void onSuccess() {
			// Views come first, then stale discounts are dropped before the fees are shown, the
			// promotion is fetched again, and last any purchasability warning is shown.
			updateCoachView(m_GoHolder, false);
			updateCoachView(m_BackHolder, false);
			resetActivityInfo();
			updateFeeList();
			updatePromo();
			guide();
			// After the redraw, the user is warned about any chosen coach that can no longer be
			// bought. Submission repeats this check.
			Coach goCoach = getCoach(m_GoHolder.coachId);
			if (goCoach != null) {
				if (m_IsTwo && m_BackHolder.coachId != null) {
					Coach backCoach = getCoach(m_BackHolder.coachId);
					if (backCoach != null) {
						if (!goCoach.isCanBuy() && !backCoach.isCanBuy()) {
							OrderFillActivity.this.showdialog("当前选择的去、返程班次已不可购买，请重新选择班次！");
						} else if (!goCoach.isCanBuy()) {
							OrderFillActivity.this.showdialog("当前选择的去程班次已不可购买，请重新选择去程班次！");
						} else if (!backCoach.isCanBuy()) {
							OrderFillActivity.this.showdialog("当前选择的返程班次已不可购买，请重新选择返程班次！");
						}
					}
				} else if (!goCoach.isCanBuy()) {
					OrderFillActivity.this.showdialog("当前选择的班次已不可购买，请重新选择班次！");
				}
			}

		}
	}

	private class ProcessUpdateCoachPrice extends AbstractAsyncTask<Void, Void> {
		private OrderHolder hd;
		Coach coach;
		double oldprice;

		public ProcessUpdateCoachPrice(OrderHolder hd) {
			super(OrderFillActivity.this, "票价更新中", true, false);
			this.hd = hd;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The old price is read before the refresh, so onSuccess can compare it with the
			// updated coach.
			oldprice = getBuyPrice(hd);
			coach = m_TicketService.updateCoachMsg(getCoach(hd.coachId).getPersistenceId().getRemoteId());
			return coach != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			// The refreshed coach gets a timestamp and is flushed before the views read it.
			coach.markTimestamp();
			coach.flush();
			// The returned holder replaces the stored one for its leg, which installs the new
			// coachId.
			if (hd.isGo) {
				m_GoHolder = hd;
			} else {
				m_BackHolder = hd;
			}
			// A changed unit price, for example 50 before and 55 after, highlights the price in
			// the row.
			boolean z = oldprice != getBuyPrice(hd);
			updateCoachView(hd, z);
			// A new coach invalidates chosen discounts and the promotion, so both are reset before
			// the bill is shown, and the promotion is fetched again.
			resetActivityInfo();
			updateFeeList();
			updatePromo();
			guide();
			showTejiaTip();
		}

	}

	/**
	 * Countdown for QR-scan orders. Each tick shows the remaining time, and onFinish sets
	 * m_HasTimeout so onClick refuses to submit.
	 */
	private class Timer extends CountDownTimer {

		public Timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Nothing happens when the activity is closing or the guide view is gone.
			if (isFinishing() || isDestroyed() || m_Guide == null)
				return;
			m_HasTimeout = true;
			m_Guide.showGuideText(ORDER_COMMIT_TIMEOUT_MSG);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The countdown stops itself once the activity is closing, so no further ticks touch
			// its views.
			if (isFinishing() || isDestroyed() || m_Guide == null) {
				m_Time.cancel();
				return;
			}
			String text = PageHelp.formatSecond2Minute(millisUntilFinished);
			m_Guide.showGuideText(Html.fromHtml("请在" + PageHelp.addMainToText(text) + "内提交订单"), false);
		}
	}
}
