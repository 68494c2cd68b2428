/*
 * Runs the order-filling screen for a coach ticket purchase. It shows the outbound coach and, when
 * that coach offers a return, a slot for choosing one. It collects the ticket collector, the
 * ticket count, optional insurance holders and vouchers or coupons through child activities
 * started for result, and recomputes the fee breakdown and amount due after each change.
 * Background tasks refresh coach price and time from the ticket service, fetch a matching
 * promotion, check whether insurance is offered, and submit the order. State is shared through
 * goHolder/backHolder, insuranceHolder, passenger, promoInfo, usedVoucher and usedCoupons.
 * initParam runs only once a login exists; guide() then shows contextual tips, or a three-minute
 * countdown for QR-scan entries.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.activity.ActivityService;
import com.norsato.chezhang.activity.Promo;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.ticket.OrderParams;
import com.norsato.chezhang.user.Coupon;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.ConfirmDialog;
import com.norsato.ui.myview.GuideView;
import com.norsato.util.DateHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts as the click listener for every tappable view on the page, and as the GuideView listener
 * whose onGuide callback opens the help page.
 */
public class OrderFillNewActivity extends FragmentBaseActivity implements
		View.OnClickListener, GuideView.GuideListener {
	/**
	 * coachsView receives the coach cards built by initCoachView; passengersView and
	 * insurancesView are ViewGroups that are emptied and rebuilt from passenger and
	 * insuranceHolder.insurances.
	 */
	private View coachsView, passengersView, insurancesView;
	private TextView passengerText, insuranceText, promoText, billText, amountText,
			submitButton, instructionText;

	private View billView;

	private LayoutInflater inflater;

	/**
	 * goHolder is created in initParam for every valid entry. backHolder exists only when the
	 * outbound coach has a reverse trip, so many methods test it for null and also test that its
	 * coach id resolves before treating the order as a round trip.
	 */
	private CoachHolder goHolder, backHolder;
	private InsuranceHolder insuranceHolder;
	private PassengerInfo passenger;
	private ActivityService promoService;
	private Promo promoInfo;
	private PromoLoadTask promoTask;

	private final String bulletText = "●";

	/**
	 * Written by InsuranceCheckTask on its background thread and read on the UI thread to decide
	 * whether the insurance row may become visible.
	 */
	public boolean insuranceEnabled;

	/**
	 * True when the outbound coach offers a return, even if none has been chosen yet; an actual
	 * round trip also needs backHolder with a coach that getCoach can find.
	 */
	private boolean roundTrip;

	private final String timeoutMessage =
	        "订单填写超时，请返回重新选择";

	/**
	 * Created and started at most once, by guide(), and only for QR-scan entries.
	 */
	private OrderCountdownTimer countdownTimer;

	/**
	 * Set when the countdown finishes; from then on the submit button shows timeoutMessage instead
	 * of submitting.
	 */
	private boolean timedOut;
	
	/**
	 * Cached card views; updateCoachView inflates a card on first use and reuses it afterwards.
	 */
	private View goCoachView, backCoachView;

	/**
	 * onActivityResult switches on the literals 1 to 4, and choseBackCoach passes a literal 1, so
	 * these values must stay in step with those places.
	 */
	private final int requestBackCoach = 1;
	private final int requestFillPassenger = 2;
	private final int requestFillInsurance = 3;
	private final int requestFillCoupon = 4;
	
	/**
	 * updateInsuranceViews picks a numeral by the insurer's list index, so only indexes 0 to 4
	 * have a label.
	 */
	private final String[] chineseNumerals = { "一", "二", "三", "四", "五" };

	// 代金券金额
	private double usedVoucher;
	// 使用优惠券列表
	private List usedCoupons = new ArrayList();
	//已经选中的优惠券
	private List selectedCoupons = new ArrayList();
	
	/**
	 * Display time in milliseconds for the short guide texts.
	 */
	private final int toastDuration = 3000;
	private Coach goCoach;
	private Coach backCoach;
	/**
	 * Filled by checkupdate right before showDialog(10); onCreateDialog reads it to build the
	 * change message.
	 */
	PriceChangeInfo priceChangeInfo;
	/**
	 * Filled by SubmitOrderTask right before showDialog(11).
	 */
	OrderFailInfo orderFailInfo;
	
	private GuideView guideView;

	/**
	 * Read from the "qrscan" intent extra; it switches guide() to the countdown, changes the help
	 * text, and is stamped onto the submitted order parameters.
	 */
	private boolean fromQrScan;
	
	private boolean guideEnabled;
	
	/**
	 * Drawn again on every guide() call: random.nextInt(10) > 7 holds only for 8 and 9, so a
	 * random tip is allowed about two times in ten.
	 */
	boolean randomTip;
	Random random = new Random();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// insuranceEnabled starts false so the insurance row stays hidden until InsuranceCheckTask
		// reports otherwise.
		super.onCreate(savedInstanceState);

		insuranceEnabled = false;

		initTicketService();

		setContentView(R.layout.orderfill);

		fromQrScan = getIntent().getBooleanExtra("qrscan", false);
		
		guideEnabled = PageHelp.getToggleGuide(this);
		
		initHeader("订单填写", true);

		// Without a login, the page waits for the login screen; resultLogin then either finishes
		// on cancel or calls updateLoginUser and initParam.
		if (hasLogin()) {
			initParam();
		} else {
			goToLogin(REQUEST_LOGIN);
		}

	}

	/**
	 * Builds the page for the outbound coach named by the "go_coach" extra. initPageView must run
	 * first because every later step writes into its views. If the coach is missing, the activity
	 * closes at once. Otherwise it creates the holders, draws the cards, sets the initial labels
	 * and starts a CoachPriceTask that re-reads the outbound coach from the server.
	 */
	private void initParam() {
		promoService = m_DataSource.getService(ActivityService.class);
		initPageView();

		// Starts the insurance availability check in parallel; its result only shows the insurance
		// row once a passenger also exists.
		new InsuranceCheckTask().execute(new Void[0]);

		String goCoachId = getIntent().getStringExtra("go_coach");
		goCoach = (Coach) m_DataSource.getObject(goCoachId);

		// 传入的车次为空
		if (goCoach == null) {
			showmsg("请选择班次~");
			showAnimationOut();
			finish();
			return;
		}

		// guideView has to be assigned before guide() runs, because guide() calls
		// guideView.clearAction without a null check.
		guideView = (GuideView) findViewById(R.id.gv_guide);
		guideView.setOnGuideListener(this);
		guideView.show();
		
		roundTrip = goCoach.hasReverse();

		// The outbound holder uses the coach's local persistence id, which getCoach later resolves
		// through m_DataSource.
		goHolder = new CoachHolder(goCoach.getPersistenceId().getId(), roundTrip, true);
		goHolder.setDate(goCoach.getDepartTime());
		updateCoachView(goHolder);

		if (roundTrip) {
			// The return holder's id comes from the backCoach field, which nothing in this class
			// assigns, so the return slot starts with no chosen coach. Its default date is one
			// calendar day after the outbound departure, at the same time of day.
			backHolder = new CoachHolder(
					backCoach != null ? backCoach.getPersistenceId().getId() : "",
					roundTrip, false);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(goCoach.getDepartTime());
			calendar.add(Calendar.DATE, 1);
			backHolder.setDate(calendar.getTime());

			updateCoachView(backHolder);
		}

		insuranceHolder = new InsuranceHolder();

		// The bullet is wrapped by PageHelp.addMainToText and the whole label goes through
		// Html.fromHtml, so the markup it produces is rendered rather than shown as text.
		passengerText.setText(Html.fromHtml("填写取票人信息及购买数量\t"
				+ PageHelp.addMainToText(bulletText)));
		insuranceText.setText(Html.fromHtml("填写保单信息\t["
				+ PageHelp.addColorToText("推荐", "green") + "]"));
		
		// guide() comes before the price refresh so that a tip or countdown appears at once;
		// CoachPriceTask calls guide() again when it finishes.
		guide();
		
		new CoachPriceTask(goHolder).execute(new Void[0]);

	}

	private void initPageView() {
		// Kept so that cards and passenger rows can be inflated later from the same inflater.
		inflater = getLayoutInflater();

		coachsView = findViewById(R.id.v_coachs);
		passengersView = findViewById(R.id.v_passegers);
		insurancesView = findViewById(R.id.v_insurances);

		passengerText = ((TextView) findViewById(R.id.tv_fillpasseger));
		insuranceText = (TextView) findViewById(R.id.tv_fillinsuance);
		// The insurance row stays hidden until both a passenger is filled in and insurance is
		// enabled.
		insuranceText.setVisibility(View.GONE);
		promoText = ((TextView) findViewById(R.id.tv_userpromo));

		billView = findViewById(R.id.v_bill);
		billText = (TextView) findViewById(R.id.tv_bill);

		amountText = (TextView) findViewById(R.id.tv_amount);
		submitButton = (TextView) findViewById(R.id.tv_submit);

		instructionText = (TextView) findViewById(R.id.tv_instruction);

		// The promo line and bill stay hidden until updateFeeList or PromoLoadTask has something
		// to show.
		hideView(promoText, billView);
		showView(instructionText);
		initclickListener(passengerText, insuranceText, billView, submitButton,
				instructionText);
	}

	// 初始化单个Coach的view

	private View initCoachView(CoachHolder holder) {
		// Inflates one coach card, adds it to coachsView and caches it as goCoachView or
		// backCoachView. The back card has two states. When the outbound coach has a reverse and
		// no return coach is known, it hides the main block and shows a tappable "has return
		// ticket" prompt. Otherwise it hides the card. updateCoachView later fills the details.
		Coach coach = getCoach(holder.coachId);

		View coachView = inflater.inflate(R.layout.order_single, null);

		View childView = coachView.findViewById(R.id.v_child);
		TextView childRuleText = (TextView) coachView.findViewById(R.id.tv_supchild);
		TextView childRuleTipText = (TextView) coachView.findViewById(R.id.tv_child_detail);

		TextView subjectText = (TextView) coachView.findViewById(R.id.tv_subject);
		View subjectBackView = (View) coachView.findViewById(R.id.v_subjectback);
		
		// 班次信息和“有返程票”提示
		View mainView = (View)coachView.findViewById(R.id.v_main);
		TextView hasBackText = (TextView)coachView.findViewById(R.id.tv_hasback);
		
		// Only the outbound card shows its main block from the start; the back card depends on the
		// state described above.
		if (holder.isGo) {
			hideView(hasBackText);
			showView(mainView);
		} else {
			Coach otherCoach = getCoach(goHolder.coachId);
			if (otherCoach != null && otherCoach.hasReverse() && coach == null) {
				// 去程为往返班次但尚未选择返程，显示返程提示信息
				hideView(mainView);
				showView(hasBackText);
				hasBackText.setText(Html.fromHtml("有返程票" + "\t" + PageHelp.addMainToText(bulletText)));
				hasBackText.setOnClickListener(this);
			} else {
				hideView(coachView);
			}

			// The back card gets an 8dp top margin, converted to pixels from the display metrics,
			// to separate it from the outbound card.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, PageHelp.dip2px(getMetrics(), 8), 0, 0);
			coachView.setLayoutParams(params);
		}

		// The outbound card uses the main colour for its label and side bar, and the return card
		// uses the return-subject colour.
		int color = holder.isGo ? getResources().getColor(R.color.main_color) : getResources().getColor(R.color.col_backsubject);
		subjectText.setText(holder.label);
		subjectText.setTextColor(color);
		subjectBackView.setBackgroundColor(color);

		// 图标点击事件注册

		childView.setTag(holder.isGo);
		// The isGo tag set above is read back in onClick to decide which leg's free-child rule to
		// look up.
		childView.setOnClickListener(this);
		
		// Only the outbound card fills its child rule here. initParam has already checked that
		// this coach exists. The back card gets the same text in updateCoachView once its coach is
		// known.
		if (holder.isGo) {
			childRuleText.setText(coach.isFreeChild() ? "支持免票儿童" : "暂不提供免童票登记");
			childRuleTipText.setText(coach.isFreeChild() ? "查看详情" : "了解更多");
			showView(childView);
			goCoachView = coachView;
		} else {
			backCoachView = coachView;
		}
		
		((ViewGroup) coachsView).addView(coachView);

		return coachView;
	}

	private void initclickListener(View... views) {
		for (View view : views) {
			view.setOnClickListener(this);
		}
	}

	/**
	 * Dispatches taps by view id or by identity with the cached fields. Submission is refused
	 * after the countdown times out. The child icon loads the free-child rule link for the tapped
	 * leg, and the instruction text opens the refund rules with both coach ids.
	 */
	@Override
	public void onClick(View view) {
		int vid = view.getId();
		// Taps on the date text inside a card are deliberately ignored.
		if (R.id.tv_chosecoach == vid) {
			return;
		} else if (view == passengerText) {
			clickFillPasseger();
		} else if (view == insuranceText) {
			clickFillInsurance();
		} else if (view == billView) {
			clickUserCoupon();
		} else if (view == submitButton) {
			if (timedOut) {
				showmsg(timeoutMessage);
			} else {
				clickSubmitOrder();
			}
			return;
		} else if (R.id.tv_hasback == vid) {
			//处理点击有返程的事件，弹出当前车次的列表
			choseBackCoach();
		} else if (R.id.v_child == vid) {
			// The tag holds a Boolean set in initCoachView, so unboxing it here relies on every
			// v_child view having been tagged there.
			boolean isGo = (Boolean) view.getTag();
			Coach coach = null;
			if (isGo) {
				coach = getCoach(goHolder.coachId);
			} else {
				if (backHolder != null)
					// 如果存在返班次则查询相应的免票儿童说明
					coach = getCoach(backHolder.coachId);
			}

			// With no resolvable coach the rule page is requested for the unsupported case.
			boolean isSupport = false;
			// 如果没有查询到班次，则不支持
			if (coach != null) {
				isSupport = coach.isFreeChild();
			}

			new ChildFeedRuleTask(this, isSupport).execute(new String[0]);
		} else if (R.id.tv_instruction == vid) {
			Intent intent = new Intent(this, CoachGetRefundMsgActivity.class);
			intent.putExtra("goid", goHolder.coachId);
			if (backHolder != null)
				intent.putExtra("backid", backHolder.coachId);
			startActivity(intent);
		}
	}

	/**
	 * Sends both holders to the return-coach picker; the answer comes back under request code 1
	 * and is handled by resultCoach.
	 */
	final void choseBackCoach() {
		Intent intent = new Intent(this, BackCoachActivity.class);
		intent.putExtra("object", backHolder);
		intent.putExtra("otherholder", goHolder);
		startActivityForResult(intent, 1);
	}

	/**
	 * The collector page works with OrderFillActivity.Passeger, so the current PassengerInfo is
	 * converted into that type. The count sent is goTicketNum, which the page returns as one count
	 * for both legs.
	 */
	final void clickFillPasseger() {
		Intent intent = new Intent(this, OrderAddpassengerActivity.class);
		intent.putExtra("insHolder", insuranceHolder);
		// 本版的取票人页读写 OrderFillActivity.Passeger 和张数 ticketnumber
		intent.putExtra("object", passenger == null ? null : new OrderFillActivity.Passeger(passenger.name, passenger.idCard, passenger.mobile));
		intent.putExtra("ticketnumber", insuranceHolder.goTicketNum);
		intent.putExtra("from", OrderFillNewActivity.class.getName());
		startActivityForResult(intent, requestFillPassenger);
	}

	/**
	 * Requires a ticket collector first, because the collector becomes the default insured person.
	 * The current insurers and the insurance price are copied into an
	 * OrderFillActivity.InsuranceHolder, the type that page reads and returns.
	 */
	private void clickFillInsurance() {
		if (passenger == null) {
			showmsg("请先填写取票人信息与购买数量");
		} else {
			Intent intent = new Intent(this,
					OrderInsuranceInfoActivity.class);
			// 本版的保单页读写 OrderFillActivity.InsuranceHolder
			OrderFillActivity.InsuranceHolder holder = new OrderFillActivity.InsuranceHolder();
			holder.defaultInsurance = new OrderFillActivity.Passeger(passenger.name, passenger.idCard, passenger.mobile);
			for (Object o : insuranceHolder.insurances) {
				holder.insurance.add(new OrderFillActivity.Passeger(((PassengerInfo) o).name, ((PassengerInfo) o).idCard, ((PassengerInfo) o).mobile));
			}
			holder.insuranceValue = insuranceHolder.insurancePrice;
			holder.ticketNumber = insuranceHolder.goTicketNum;
			intent.putExtra("object", holder);
			intent.putExtra("from", OrderFillNewActivity.class.getName());
			startActivityForResult(intent, requestFillInsurance);
		}
	}

	/**
	 * Opens coupon selection with the current promo, counts, voucher and coupons. The return coach
	 * and return count are sent only for an actual round trip; otherwise backnum is 0.
	 */
	private void clickUserCoupon() {
		if (passenger == null) {
			showmsg("请先填写取票人信息与购买数量");
		} else {
			boolean isRoundTrip = roundTrip && backHolder != null
					&& getCoach(backHolder.coachId) != null;
			// This guard tests for an empty id, while clickSubmitOrder only tests for null.
			if (Misc.isEmpty(goHolder.coachId)) {
				showmsg("请选择班次!");
			} else {
				// 跳转到优惠券界面
				Intent intent = new Intent(this,
						OrderFillCouponActivity.class);
				intent.putExtra("goCoach", goHolder.coachId);
				if (isRoundTrip) {
					intent.putExtra("backCoach", backHolder.coachId);
				}
				intent.putExtra("promo", promoInfo);
				intent.putExtra("purchasenum", insuranceHolder.goTicketNum);
				intent.putExtra("backnum",
						isRoundTrip ? insuranceHolder.backTicketNum : 0);
				intent.putExtra("usedVoucher", usedVoucher);
				intent.putExtra("object", new OrderFillCouponActivity.CouponlistModel(usedCoupons));
				startActivityForResult(intent, requestFillCoupon);
			}
		}
	}

	/**
	 * Login results are handled even without data. Every other result needs a data intent, and
	 * updateFeeList runs after any of them, so the bill and amount always reflect the latest
	 * answer.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			resultLogin(resultCode, data);
		} else if (data != null) {
			switch (requestCode) {
			case 1:
				resultCoach(resultCode, data);
				break;
			case 2:
				resultPasseger(resultCode, data);
				break;
			case 3:
				resultInsurance(resultCode, data);
				break;
			case 4:
				resultPromo(resultCode, data);
				break;
			}
			updateFeeList();
		}
	}

	// 处理优惠券选择结果

	private void resultPromo(int resultCode, Intent data) {
		// A missing usedVoucher extra reads as -1 and keeps the current voucher.
		if (RESULT_OK == resultCode) {
			// The voucher changes only when the picker returns a value of 0 or more.
			double usedVoucher = data.getDoubleExtra("usedVoucher", -1);
			if (usedVoucher >= 0) {
				this.usedVoucher = usedVoucher;
			}

			OrderFillCouponActivity.CouponlistModel coupons = (OrderFillCouponActivity.CouponlistModel) data
					.getSerializableExtra("object");

			// The coupon list is replaced only when the returned model carries a list; otherwise
			// the previous coupons stay.
			if (coupons != null && coupons.list != null) {
				usedCoupons = coupons.list;
			}

			updateFeeList();
		}

		// 含有卡券时重新获取班次信息
		if (data != null
				&& data.getBooleanExtra("has_cardxianquan", false)) {
			// RefreshCoachTask ends by calling resetActivityInfo, which clears the coupons and
			// voucher stored just above, before it reloads the promotion.
			new RefreshCoachTask().execute(new Void[0]);
		} else {
			guide();
		}
	}

	// 处理保险填写结果

	private void resultInsurance(int resultCode, Intent data) {
		// Ignores resultCode: the returned holder's insurers replace the current list and its
		// value becomes the per-copy insurance price.
		OrderFillActivity.InsuranceHolder holder = (OrderFillActivity.InsuranceHolder) data
				.getSerializableExtra("object");
		insuranceHolder.insurances.clear();
		for (OrderFillActivity.Passeger p : holder.insurance) {
			insuranceHolder.insurances.add(new PassengerInfo(p.name, p.idcard, p.mobile));
		}
		insuranceHolder.insurancePrice = holder.insuranceValue;

		// Changing insurance drops every chosen coupon and the voucher, so the user has to pick
		// discounts again against the new total.
		usedCoupons.clear();
		selectedCoupons.clear();
        usedVoucher = 0;
		
		updateInsuranceMsg();
		updateInsuranceViews();

		updateFeeList();
		
		guide();
	}

	// 处理取票人信息填写结果

	private void resultPasseger(int resultCode, Intent data) {
		// 购票信息的更新和保险里面的默认取票人，需要及时改变
		// 本版的取票人页回答 Passeger 和张数（去、返程张数相同，不登记免票儿童）
		OrderFillActivity.Passeger p = (OrderFillActivity.Passeger) data.getSerializableExtra("object");
		// Replaces the ticket collector with the returned one; the returned name, id card and
		// mobile are copied field by field.
		this.passenger = new PassengerInfo(p.name, p.idcard, p.mobile);
		// A fresh holder serves only to carry the new counts. Both legs get the same
		// "ticketnumber" extra, with 1 when the extra is missing.
		InsuranceHolder ih = new InsuranceHolder();
		ih.goTicketNum = ih.backTicketNum = data.getIntExtra("ticketnumber", 1);

		// Covers the case where InsuranceCheckTask finished before a collector existed and so
		// could not show the row itself.
		if (insuranceText.getVisibility() == View.GONE) {
			if (this.passenger != null && insuranceEnabled) {
				insuranceText.setVisibility(View.VISIBLE);
			}
		}

		// 更新免票儿童数目
		insuranceHolder.goFreeChildNum = ih.goFreeChildNum;
		// ih keeps the InsuranceHolder default of -1 for both free-child counts. getCoachPrice
		// adds its free-child note only for counts above 0, so no note appears.
		insuranceHolder.backFreeChildNum = ih.backFreeChildNum;

		// 改变默认保险信息
		insuranceHolder.passenger = passenger;

		// 如果张数已经改变，则移除所有保单
		if (insuranceHolder.goTicketNum != ih.goTicketNum
				|| insuranceHolder.backTicketNum != ih.backTicketNum) {
			// A new count, such as going from 2 tickets to 3, clears every insurer, because
			// insurance is per traveller. It also reloads the promotion, because getSuitPromo
			// takes the ticket count.
			insuranceHolder.goTicketNum = ih.goTicketNum;
			insuranceHolder.backTicketNum = ih.backTicketNum;

			insuranceHolder.insurances.clear();
			updateInsuranceMsg();
			updateInsuranceViews();

			updatePromo();
		}
		updatePassegerMsg();
		updatePaegerViews();

		// Redraws both cards so that labels and prices match the new state; updateCoachView
		// ignores a null backHolder.
		updateCoachView(goHolder);
		updateCoachView(backHolder);
		
		guide();
	}

	private void resultCoach(int resultCode, Intent data) {
		// 0 is Activity.RESULT_CANCELED, so any other code counts as a selection. The chosen
		// holder is only applied after CoachPriceTask has refreshed its coach, which is where
		// backHolder gets assigned.
		if (resultCode != 0) {
			CoachHolder holder = (CoachHolder) data
					.getSerializableExtra("object");

			Coach coach = getCoach(holder.coachId);
			if (coach != null) {
				new CoachPriceTask(holder).execute(new Void[0]);
			}
		}
	}

	/**
	 * Fills a coach card from the coach its holder points to, inflating the card on first use. A
	 * null holder is ignored. An unknown coach leaves the card as it is. After filling either card
	 * it also refreshes the outbound card's subject, so goCoachView must already exist; initParam
	 * creates it first.
	 */
	private void updateCoachView(CoachHolder holder) {
		if (holder != null) {
			View coachView = holder.isGo ? goCoachView : backCoachView;

			if (coachView == null) {
				coachView = initCoachView(holder);
			}
			
			Coach coach = getCoach(holder.coachId);

			if (coach != null) {
				TextView nameText = (TextView) coachView
						.findViewById(R.id.tv_name);
				TextView mileageText = (TextView) coachView
						.findViewById(R.id.tv_mileage);
				TextView chooseText = (TextView) coachView
						.findViewById(R.id.tv_chosecoach);
				TextView timeText = (TextView) coachView
						.findViewById(R.id.tv_time);
				TextView priceText = (TextView) coachView
						.findViewById(R.id.tv_price);

				// 选项包括去程和单程，通过是否选择了返程来判定
				if (roundTrip && backHolder != null
						&& getCoach(backHolder.coachId) != null) {
					goHolder.label = "去程";
				} else {
					goHolder.label = "单程";
				}

				// 名称
				nameText.setText(coach.getCoachTitle());

				// 时间
				String timeStr = "";
				// Builds "start | end | drop-off type"; an empty station name is skipped, and the
				// drop-off part is always appended.
				if (!Misc.isEmpty(coach.getStart().getName())) {
					timeStr += coach.getStart().getName();
				}

				if (!Misc.isEmpty(coach.getEnd().getName())) {
					timeStr += ("  |  " + coach.getEnd().getName());
				}

				timeStr += ("  |  " + (coach.isEndThrough() ? "途经站下车"
						: "终点站下车"));

				timeText.setText(timeStr);

				// 里程和时长
				String mileageTip = PageHelp.formatMileage(coach
						.getMileage());

				String durationTip = PageHelp
						.min2DHM(coach.getTimeCost());

				// The duration part is added only when min2DHM returns non-empty text, and it uses
				// the holder's label as a prefix.
				if (!Misc.isEmpty(durationTip)) {
					mileageTip += ("  |  " + holder.label + "耗时"
							+ durationTip);
				}

				mileageText.setText(mileageTip);

				// The card shows the coach's full price from getBuyPrice, not a discounted or
				// per-order total.
				String price = "￥"
						+ PageHelp.formatFee(getBuyPrice(holder));

				// The text is passed through Html.fromHtml, so spacing uses &nbsp; entities rather
				// than plain spaces.
				StringBuffer _sb = new StringBuffer();
				
				_sb.append(PageHelp
						.formatDate(coach.getDepartTime()));

				if (Misc.isEmpty(coach.getFlowDepart())) {
					_sb.append("&nbsp;&nbsp;"
							+ PageHelp.formatShortTime(coach
									.getDepartTime()));
				} else {
					_sb.append("&nbsp;&nbsp;" + coach.getFlowDepart());
				}
				
				// The day difference between departure and now goes to formatDateWeekDay along
				// with the departure date.
				int ds = DateHelper
						.getDateDifference(coach.getDepartTime(), new Date());

				_sb.append("&nbsp;&nbsp;"
						+ PageHelp.formatDateWeekDay(coach.getDepartTime(), ds));

				chooseText.setText(Html.fromHtml(_sb.toString()));

				SpannableStringBuilder priceSp = new SpannableStringBuilder();
				priceSp.append(price);
				// Only the first character, the currency sign, gets the 40-pixel absolute size.
				priceSp.setSpan(new AbsoluteSizeSpan(40), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				priceText.setText(priceSp);

				showView(coachView.findViewById(R.id.v_cost_mileage), timeText);
				
				// Once a return coach exists, the back card switches from the prompt to its main
				// block and shows the free-child rule for that coach.
				if (!holder.isGo) {
					View mainView = (View)coachView.findViewById(R.id.v_main);
					TextView _hasbackText = (TextView)coachView.findViewById(R.id.tv_hasback);
					TextView childRuleText = (TextView) coachView.findViewById(R.id.tv_supchild);
					TextView childRuleTipText = (TextView) coachView.findViewById(R.id.tv_child_detail);
					
					mainView.setVisibility(View.VISIBLE);
					_hasbackText.setVisibility(View.GONE);
					
					childRuleText.setText(coach.isFreeChild() ? "支持免票儿童" : "暂不提供免童票登记");
					childRuleTipText.setText(coach.isFreeChild() ? "查看详情" : "了解更多");
					showView(coachView.findViewById(R.id.v_child));
				}
				
				((TextView)goCoachView.findViewById(R.id.tv_subject)).setText(goHolder.label);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Removing the managed dialog means the next showDialog with the same id calls
		// onCreateDialog again, so the message is rebuilt from the current priceChangeInfo,
		// orderFailInfo or ticket count.
		if (10 == id) {
			// 班次变更提示
			removeDialog(10);
		} else if (11 == id) { // 下单失败提示
			removeDialog(11);
		} else if (12 == id) {
			removeDialog(12);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 10 reports refreshed coach data and returns no dialog when nothing changed. Id 11
		// explains a failed order. Id 12 asks whether the return count, already aligned with the
		// outbound count, should be changed.
		if (10 == id) {
			if (priceChangeInfo == null || (!(priceChangeInfo.timeChanged
					|| priceChangeInfo.priceChanged || priceChangeInfo.backTimeChanged || priceChangeInfo.backPriceChanged))) {
				return null;
			}

			String info = "";
			
			// The "outbound" prefix is added only when a return coach is present; otherwise the
			// message speaks of the single coach.
			boolean isRoundTrip = roundTrip && backHolder != null && getCoach(backHolder.coachId) != null; 
			
			if (priceChangeInfo.timeChanged) {
				if (isRoundTrip) {
					info += ("去程");
				}
				info += "班次时间已更新为 "
						+ PageHelp.formatShortTime(priceChangeInfo.newGoTime)
						+ "，";
			}

			if (priceChangeInfo.priceChanged) {
				if (isRoundTrip) {
					info += ("去程");
				}
				info += "班次价格已更新为￥ "
						+ PageHelp.formatFee(priceChangeInfo.newGoPrice)
						+ "，";
			}
			
			if (priceChangeInfo.backTimeChanged) {
				info += "返程班次时间已更新为 "
						+ PageHelp.formatShortTime(priceChangeInfo.newBackTime)
						+ "，";
			}

			if (priceChangeInfo.backPriceChanged) {
				info += "返程班次价格已更新为￥ "
						+ PageHelp.formatFee(priceChangeInfo.newBackPrice)
						+ "，";
			}

			// For a single trip where only the price changed, the message reads "coach price
			// updated to ￥ <new price>, continue choosing?"; each changed item adds one clause
			// ending in a comma.
			info += "是否继续选择？";

			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setTitleText("注意");
			dialog.setMessage(info);
			dialog.setConfirmText("确定选择");
			dialog.setCancelText("取消");

			dialog.setOnConfirm(new PriceChangeConfirmListener(this, dialog));

			dialog.setOnCancel(new PriceChangeCancelListener(this, dialog));
			
			dialog.setCancelable(false);

			return dialog.buildDialog();

		} else if (11 == id) {
			// In a round trip, goFlag picks "outbound" or "return" as the failing leg; for a
			// single trip no leg is named.
			boolean isRoundTrip = roundTrip && backHolder != null
					&& getCoach(backHolder.coachId) != null;
			String info = "创建订单失败，";
			if (isRoundTrip && orderFailInfo.goFlag) {
				info += ("去程");
			}
			
			if (isRoundTrip && !orderFailInfo.goFlag) {
				info += ("返程");
			}
			
			// Known error codes map to "no seats", "stopped", "not saleable" or "expired"; any
			// other code falls back to "coach information has changed".
			if (orderFailInfo.errorCode == Order.ERROR_NO_SEAT) {
				// 座位不足
				info += ("座位不足，");
			} else if (orderFailInfo.errorCode == Order.ERROR_STOPPED) {
				// 班次已停班
				info += ("班次已停班，");
			} else if (orderFailInfo.errorCode == Order.ERROR_NOT_SALEABLE) {
				// 班次已不可购买
				info += ("班次已不可购买，");
			} else if (orderFailInfo.errorCode == Order.ERROR_EXPIRED) {
				// 班次信息已过期
				info += ("班次信息已过期，");
			} else {
				info += ("班次信息已变化，");
			}

			info += ("请重新选择班次");

			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setTitleText("注意");
			dialog.setMessage(info);
			dialog.setConfirmText("确定");

			dialog.setOnConfirm(new OrderFailConfirmListener(this, dialog));

			dialog.setOnCancel((ConfirmDialog.CancelListener) null);
			
			dialog.setCancelable(false);

			return dialog.buildDialog();
		} else if (12 == id) {
			
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setTitleText("注意");
			// By the time this dialog is shown, checkTicknum has already set backTicketNum equal
			// to the outbound count.
			dialog.setMessage("返程车票购买张数也为 " + insuranceHolder.backTicketNum + " 张，是否要修改？");
			dialog.setConfirmText("是");
			dialog.setCancelText("否");

			dialog.setOnConfirm(new TicketNumConfirmListener(this, dialog));

			dialog.setOnCancel(new TicketNumCancelListener(this, dialog));
			
			dialog.setCancelable(false);

			return dialog.buildDialog();
		}
		return super.onCreateDialog(id);
	}

	private double getBuyPrice(CoachHolder holder) {
		Coach coach = getCoach(holder.coachId);
		// With no coach the price is 0, so fee lines and the card show zero rather than failing.
		return coach == null ? 0 : coach.getFullPrice();
	}

	private void resultLogin(int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			finish();
			showAnimationOut();
		} else {
			updateLoginUser();
			initParam();
		}
	}

	/**
	 * An empty id short-circuits to null without asking m_DataSource.
	 */
	private Coach getCoach(String coachId) {
		return Misc.isEmpty(coachId) ? null : (Coach) m_DataSource.getObject(coachId);
	}

	/*
	 * 用于计算订单应付金额，即：购票金额 + 保险金额 - 代金券 - 优惠券
	 */
	private double countrealAmount(double ticketPrice, double insurancePrice,
			double voucherMoney, double couponMoney) {
		// Each double goes through its decimal string into BigDecimal, so sums like 0.1 + 0.2 come
		// out as 0.3 instead of 0.30000000000000004; the result is converted back to double.
		return new BigDecimal(Misc.toDecimalString(ticketPrice)).add(new BigDecimal(Misc.toDecimalString(insurancePrice)))
				.subtract(new BigDecimal(Misc.toDecimalString(voucherMoney))).subtract(new BigDecimal(Misc.toDecimalString(couponMoney))).doubleValue();
	}
	
	private double countrealAmount(double ticketPrice, double insurancePrice
			) {
		// Returns the first value minus the second; getAmount uses it to take the promotion
		// reduction off the ticket part.
		return new BigDecimal(Misc.toDecimalString(ticketPrice)).subtract(new BigDecimal(Misc.toDecimalString(insurancePrice))).doubleValue();
	}

	/*
	 * 合并去程与返程的费用信息，得到整个订单的费用
	 */
	private PriceInfo mergerPrice(PriceInfo goPrice, PriceInfo backPrice) {
		// Combines both legs into one PriceInfo. Ticket and insurance sums are added. The voucher
		// and coupons come from the activity fields, and the promotion caption and a red discount
		// link are appended to the text. Coupons are grouped by formatted face value, so coupons
		// of 5, 5 and 10 give a rebate of 20 and two lines: 5 times 2 and 10 times 1.
		PriceInfo price = new PriceInfo();
		// 票价累加
		price.ticketPrice = goPrice.ticketPrice + backPrice.ticketPrice;
		// 保险金额累加
		price.insurancePrice = goPrice.insurancePrice + backPrice.insurancePrice;
		// 代金券
		price.voucherAmount = usedVoucher;
		// 现场需付的余款
		price.onsitePayment = (goPrice.onsitePayment + backPrice.onsitePayment)
				* insuranceHolder.goTicketNum;

		price.message.append(goPrice.message).append(backPrice.message);

		if (price.voucherAmount > 0) {
			price.message.append("使用代金券："
					+ PageHelp.formatFee(price.voucherAmount) + "元\n");
		}

		Map countMap = new HashMap();

		// 优惠券
		if (usedCoupons.size() > 0) {
			for (Iterator iterator = usedCoupons.iterator(); iterator.hasNext();) {
				Coupon coupon = (Coupon) iterator.next();
				// 面值
				price.rebateAmount += coupon.getValue();

				String value = PageHelp.formatFee(coupon.getValue());
				Integer vnum = (Integer) countMap.get(value);
				countMap.put(value, vnum == null ? 1 : vnum + 1);
			}
			price.message.append("使用优惠券：\n");
			for (Iterator iterator = countMap.keySet().iterator(); iterator
					.hasNext();) {
				String key = (String) iterator.next();
				price.message.append("面额" + key + "元/张\tx\t"
						+ countMap.get(key) + "张" + "\n");
			}
		}

		// 促销信息
		if (promoInfo != null) {
			// promoStart and promoEnd mark where the caption sits in the message, so updateFeeList
			// can tell whether the text ends with the promo block.
			String message = promoInfo.getCaption();
			if (!Misc.isEmpty(message)) {
				// 记录促销信息在消息中的位置
				price.promoStart = price.message.length();
				price.message.append(message).append("\n");
				price.promoEnd = price.message.length();
			}
			// The link wording depends on the promo flags: voucher only gives "click here to use
			// vouchers", both give "vouchers and coupons", and neither adds no link.
			boolean appendLink = promoInfo.isCanUseCoupon() || promoInfo.isCanUserVoucher();
			StringBuilder linkMessage = new StringBuilder();

			if (appendLink) {
				linkMessage.append("点击这里使用");
			}

			// 代金券
			if (promoInfo.isCanUserVoucher()) {
				linkMessage.append("代金券");
			}

			if (promoInfo.isCanUseCoupon()) {
				if (promoInfo.isCanUserVoucher()) {
					linkMessage.append("及");
				}
				linkMessage.append("优惠券");
			}

			if (appendLink) {
				String link = PageHelp.addColorToText(
						linkMessage.toString(), "#FF0000");
				price.message.append(link);
			}

			// When no link followed the caption, the message ends in a newline and the last two
			// characters are cut off.
			if (price.message.toString().endsWith("\n")) {
				price.message.setLength(price.message.length() - 2);
			}
		}

		return price;
	}

	/*
	 * 根据单程的车次信息及购买的张数和保险数目，对此次所需费用作统计和归纳
	 */
	private PriceInfo getCoachPrice(CoachHolder holder) {
		// Builds one leg's costs. An empty PriceInfo is returned for a null holder or an unknown
		// coach, which keeps single trips correct when merged. The ticket total is the full price
		// times that leg's count, such as 45.5 times 2 giving 91. The message reads
		// "label:price/ticket x count=subtotal", followed by insurance lines when insurers exist.
		PriceInfo price = new PriceInfo();
		if (holder == null) {
			return price;
		}

		Coach coach = getCoach(holder.coachId);

		// 保存购买的价格
		double buyPrice = getBuyPrice(holder);

		if (coach == null) {
			return price;
		}

		boolean isGo = holder.isGo;

		// The count comes from insuranceHolder, goTicketNum or backTicketNum by leg, not from the
		// holder itself.
		int goTicketNum = isGo ? insuranceHolder.goTicketNum
				: insuranceHolder.backTicketNum;

		// Only coaches flagged isTejia carry a per-ticket cash fee to be paid on site; mergerPrice
		// multiplies it by the ticket count.
		if (coach.isTejia()) {
			// 现场需付的余款
			price.onsitePayment = coach.getCashFee();
		}

		// 购票总金额
		price.ticketPrice = new BigDecimal(Misc.toDecimalString(buyPrice))
				.multiply(new BigDecimal(Misc.toDecimalString(goTicketNum))).doubleValue();

		// 显示结构
		// 去程：票价x张数=小计
		price.message.append(holder.label + ":");
		price.message.append(PageHelp.formatFee(buyPrice));
		price.message.append("元/张\tx\t");
		price.message.append(goTicketNum);
		price.message.append("张=");
		price.message.append(PageHelp.formatFee(price.ticketPrice));
		price.message.append("元");

		if (isGo) {
			if (insuranceHolder.goFreeChildNum > 0) {
				price.message.append("\t"
						+ PageHelp.addColorToText("(免童票" + insuranceHolder.goFreeChildNum
								+ "张)", "#fa6648"));
			}
		} else {
			if (insuranceHolder.backFreeChildNum > 0) {
				price.message.append("\t"
						+ PageHelp.addColorToText(
								"(免童票" + insuranceHolder.backFreeChildNum + "张)",
								"#fa6648"));
			}
		}

		price.message.append("\n");
		
		// Both legs use the same insurer list and price, so a round trip charges insurance once
		// per leg: 2 insurers at 3 each give 6 per leg and 12 in total.
		int goIns = insuranceHolder.insurances.size();
		int insPrice = insuranceHolder.insurancePrice;
		
		if (goIns > 0) {
			// 保险价格
			price.insurancePrice = insPrice * goIns;
			price.message.append(holder.label + "保险：\n");
			price.message.append(insPrice);

			price.message.append("元/份\tx\t");
			price.message.append(goIns);

			price.message.append("份=");

			// 显示结构
			// 保险单价x份数=保险小计
			price.message.append(PageHelp.formatFee(price.insurancePrice));
			price.message.append("元\n");
		}

		return price;
	}

	private PriceInfo getPrice() {
		// A null or unresolved backHolder yields an empty PriceInfo, so the merge adds zeros for
		// single trips.
		PriceInfo goPrice = getCoachPrice(goHolder);
		PriceInfo backPrice = getCoachPrice(backHolder);
		return mergerPrice(goPrice, backPrice);
	}

	//界面的金额计算和提示，都从 PriceInfo 中获取。
	private void updateFeeList() {
		// Refreshes the bill text and the amount due from a new getPrice result. getAmount runs
		// before the message is read because it may append the insurance-discount note. The bill
		// is shown only when there is text, and the amount shown excludes any cash paid on site.
		PriceInfo price = getPrice();

		// 应付金额
		double pay = price.getAmount();

		// 费用明细
		StringBuilder message = price.message;

		boolean feeVisible = message.length() > 0;

		hideView(billView);

		if (feeVisible) {
			showView(billView);

			// 含有促销信息时，去掉末尾的一个字符
			if (price.hasPromoMsg() && price.promoEnd <= price.message.length()) {
				if (price.promoEnd == price.message.length()) {
					price.promoEnd -= 1;
				}
				message = new StringBuilder(message.subSequence(0, message.length() - 1));
			}
		}

		// 换行转为 html 标签
		String strMsg = message.toString().replaceAll("\\n", "<br/>");
		// Newlines become <br/> because the bill is rendered through Html.fromHtml.
		billText.setText(feeVisible ? Html.fromHtml(strMsg) : "");

		StringBuilder amountBuilder = new StringBuilder();
		// With cash due on site, only the online part is shown: a total of 100 with 60 paid on
		// site displays ￥40, and anything below zero displays 0.
		if (price.onsitePayment > 0) {
			// 减去现场需付的余款
			double subPay = getshowpay(pay, price.onsitePayment);

			amountBuilder.append("￥").append(feeVisible ? PageHelp.formatFee(subPay) : "0");
		} else {
			amountBuilder.append("￥").append(feeVisible ? PageHelp.formatFee(pay) : "0");
		}

		amountText.setText(amountBuilder.toString());
	}

	/**
	 * Shows "insurance: price/copy x count, edit" once insurers exist; otherwise it shows the
	 * fill-in prompt with a green "recommended" tag.
	 */
	private void updateInsuranceMsg() {
		List list = insuranceHolder.insurances;
		StringBuilder builder = new StringBuilder();
		if (list.size() > 0) {
			builder.append("保险:");
			builder.append(insuranceHolder.insurancePrice);
			builder.append("元/份\tx\t");
			builder.append(list.size());
			builder.append("份\t\t修改保单信息");
		} else {
			builder.append("填写保单信息\t[");
			builder.append(PageHelp.addColorToText("推荐", "#54cfb6"));
			builder.append("]");
		}
		insuranceText.setText(Html.fromHtml(builder.toString()));
	}

	private void updateInsuranceViews() {

		List list = insuranceHolder.insurances;
		ViewGroup group = (ViewGroup) insurancesView;
		// The list is rebuilt from scratch each time, so removed insurers disappear from the view.
		group.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			PassengerInfo passenger = (PassengerInfo) list.get(i);
			View passegeView = inflater.inflate(
					R.layout.include_passeger_item, null);
			((TextView) passegeView.findViewById(R.id.tv_name)).setText("保单人 "
					+ chineseNumerals[i] + "：" + passenger.name);
			((TextView) passegeView.findViewById(R.id.tv_idcard))
					.setText("身份证号：" + passenger.idCard);
			((TextView) passegeView.findViewById(R.id.tv_mobile))
					.setText("手机号码：" + passenger.mobile);
			group.addView(passegeView);
		}
	}

	/**
	 * With a resolvable return coach the text reads "outbound x 2 tickets  return x 2 tickets
	 * edit collector"; otherwise it shows one "single trip" count.
	 */
	private void updatePassegerMsg() {
		StringBuilder builder = new StringBuilder();
		boolean isReturning = roundTrip && backHolder != null
				&& getCoach(backHolder.coachId) != null;
		builder.append(isReturning ? "去程" : "单程");

		builder.append("\tx\t");
		builder.append(insuranceHolder.goTicketNum + "张");
		if (isReturning) {
			builder.append("\t返程\tx\t"
					+ insuranceHolder.backTicketNum + "张");
		}
		builder.append("\t\t修改取票人");
		passengerText.setText(builder.toString());
	}

	private void updatePaegerViews() {
		// With no collector yet, the existing rows are left as they are.
		if (passenger != null) {
			ViewGroup group = (ViewGroup) passengersView;
			group.removeAllViews();
			View passegeView = inflater.inflate(
					R.layout.include_passeger_item, null);
			((TextView) passegeView.findViewById(R.id.tv_name)).setText("姓        名：" + passenger.name);
			((TextView) passegeView.findViewById(R.id.tv_idcard))
					.setText("身份证号：" + passenger.idCard);
			((TextView) passegeView.findViewById(R.id.tv_mobile))
					.setText("手机号码：" + passenger.mobile);
			group.addView(passegeView);
		}
	}

	/**
	 * Clears the chosen discounts after coach data changes, because their validity and value
	 * depend on the coach and its price.
	 */
	private void resetActivityInfo() {
		hideView(promoText);
		usedCoupons.clear();
		selectedCoupons.clear();
		usedVoucher = 0;
	}

	/**
	 * Cancels any running promo request before starting a new one, so an older answer cannot
	 * overwrite the promotion for the current coaches and count.
	 */
	private void updatePromo() {
		if (promoTask != null) {
			promoTask.cancel(true);
		}
		promoTask = new PromoLoadTask();
		promoTask.execute();
	}

	@SuppressWarnings("unused")
	private final class PromoLoadTask extends AsyncTask<Void, Void, Promo> {
		@Override
		protected Promo doInBackground(Void... params) {
			// Runs off the UI thread and reads the holders directly. The return coach is passed
			// only when roundTrip holds and backHolder exists; it is null when nothing is chosen.
			Coach goCoach = getCoach(goHolder.coachId);
			Coach backCoach = (roundTrip && backHolder != null) ? getCoach(backHolder.coachId) : null;
			Promo result = promoService.getSuitPromo(goCoach, backCoach, insuranceHolder.goTicketNum);
			return result;
		}

		@Override
		protected void onPostExecute(Promo result) {
			// 检查本次请求的结果是否仍需处理
			if (needExcute(this) && result != null) {
				promoInfo = result;

				// 判断是否包含促销信息
				StringBuilder promoMessage = new StringBuilder();
				if (!Misc.isEmpty(promoInfo.getCaption())) {
					promoMessage.append(promoInfo.getCaption().replaceAll(
									"\\n", "\n"));
				}

				promoText.setText(promoMessage.toString());

				// 在更新促销信息后，需要刷新优惠信息
				updateFeeList();
				
				guide();
			}
		}

	}

	// 核对张数
	private void checkTicknum() {
		// Both legs must have the same count: an outbound count of 3 with a return count of 1 sets
		// the return to 3 and asks the user through dialog 12.
		if (insuranceHolder.goTicketNum != insuranceHolder.backTicketNum) {

			insuranceHolder.backTicketNum = insuranceHolder.goTicketNum;
			showDialog(12);
		}
	}

	/**
	 * Compares cached and fresh coach data for each leg that has both versions. A price difference
	 * uses exact double inequality, and a time difference uses millisecond timestamps. A leg that
	 * is not compared keeps -1 as its new price and null as its time. Any change stores a
	 * PriceChangeInfo and shows dialog 10.
	 */
	private void checkupdate(Coach cocach, Coach newcoach, Coach backcoach,
			Coach newbackcoach) {
		boolean changetime = false, changenum = false;
		double ganewprice = -1, backnewprice = -1;
		boolean changebacktime = false, changebacknum = false;

		Date gonewTime = null, backnewTime = null;

		if (cocach != null && newcoach != null) {
			// 去程
			ganewprice = newcoach.getFullPrice();

			// 票价变了
			if (cocach.getFullPrice() != ganewprice) {
				changenum = true;
			}

			gonewTime = newcoach.getDepartTime();
			Date oldtime = cocach.getDepartTime();
			if (oldtime != null && gonewTime != null) {
				// 时间变了
				if (oldtime.getTime() != gonewTime.getTime()) {
					changetime = true;
				}
			}
		}

		if ((backcoach != null) && (newbackcoach != null)) {

			backnewprice = newbackcoach.getFullPrice();
			// 票价变了
			if (backcoach.getFullPrice() != backnewprice) {
				changebacknum = true;
			} else {
				changebacknum = false;
			}

			backnewTime = newbackcoach.getDepartTime();
			Date oldbacktime = backcoach.getDepartTime();

			if (oldbacktime != null && backnewTime != null) {
				// 时间变了
				if (oldbacktime.getTime() != backnewTime.getTime()) {
					changebacktime = true;
				}
			}
		}

		if (changetime || changenum || changebacktime || changebacknum) {
			priceChangeInfo = new PriceChangeInfo(changetime, changenum,
					gonewTime, ganewprice, changebacktime, changebacknum,
					backnewTime, backnewprice);
			showDialog(10);
		}
	}

	/**
	 * Picks a special-fare notice by which leg is isTejia with a cash fee above 0. The notice says
	 * that after paying online the rest must be paid at the station window, that screenshots are
	 * not accepted and that infants do not ride free. It is shown only while the boolean
	 * preference stored under this class name is false.
	 */
	private void showTejiaTip() {
		Coach goCoach = getCoach(goHolder.coachId);
		
		boolean isRoundTrip =  roundTrip && backHolder != null && getCoach(backHolder.coachId) != null; 
		
		Coach backCoach = isRoundTrip ? getCoach(backHolder.coachId) : null;

		if (goCoach != null) {
			String _msg = null;
			
			if (backCoach != null) {
				if ((goCoach.isTejia() && goCoach.getCashFee() > 0) && (backCoach.isTejia() && backCoach.getCashFee() > 0)) {
					_msg = "去程、返程班次在线支付成功后，需凭畅途客户端订单交易完成页，到发车站指定窗口付齐余款并领取纸质车票。订单交易完成页需以畅途客户端打开，截图及转发无效。另外请注意，本班次车票不可免费携带婴儿乘车。";
				} else if (goCoach.isTejia() && goCoach.getCashFee() > 0) {
					_msg = "去程班次在线支付成功后，需凭畅途客户端订单交易完成页，到发车站指定窗口付齐余款并领取纸质车票。订单交易完成页需以畅途客户端打开，截图及转发无效。另外请注意，本班次车票不可免费携带婴儿乘车。";
				} else if (backCoach.isTejia() && backCoach.getCashFee() > 0) {
					_msg = "返程班次在线支付成功后，需凭畅途客户端订单交易完成页，到发车站指定窗口付齐余款并领取纸质车票。订单交易完成页需以畅途客户端打开，截图及转发无效。另外请注意，本班次车票不可免费携带婴儿乘车。";
				}
			} else {
				if (goCoach.isTejia() && goCoach.getCashFee() > 0) {
					_msg = "本班次在线支付成功后，需凭畅途客户端订单交易完成页，到发车站指定窗口付齐余款并领取纸质车票。订单交易完成页需以畅途客户端打开，截图及转发无效。另外请注意，本班次车票不可免费携带婴儿乘车。";
				}
			}

			if (!Misc.isEmpty(_msg)) {
				String clazz = OrderFillNewActivity.class.getName();
				boolean showDialog = !m_Sp.getBoolean(clazz, false);
				if (showDialog) {
					ConfirmDialog _dialog = new ConfirmDialog(
							this, "温馨提示",
							_msg);
					_dialog.hideCancelButton();
					_dialog.setOnCancel((ConfirmDialog.CancelListener) null);
					_dialog.setConfirmText(
							"我知道了");
					_dialog.setCanceledOnTouchOutside(false);
					// The confirm listener receives the same preference key that was read above.
					_dialog.setOnConfirm(new TejiaTipConfirmListener(this, clazz));
					_dialog.show();
				}
			}
		}
	}

	/*
	 * 提交订单，包括去、返程车次
	 */
	private synchronized void clickSubmitOrder() {
		// A disabled button means a submission is in flight; it is disabled only after validation
		// passes and is enabled again by SubmitOrderTask, which keeps repeated taps from sending
		// the order twice.
		if (!submitButton.isEnabled()) {
			return;
		}
		
		// Only a null id is rejected here; an id that resolves to no coach is caught just below.
		if (goHolder.coachId == null) {
			showmsg("请选择" + goHolder.label + "班次");
		} else if (passenger == null) {
			showmsg("请填写取票人信息和购票数量");
		} else {
			OrderParams ticket = new OrderParams();

			Coach goCoach = getCoach(goHolder.coachId);
			if (goCoach == null) {
				showmsg("去程班次信息有误");
			} else {

				ticket.setGoCaoch(goCoach);
				ticket.setGoCount(insuranceHolder.goTicketNum);
				ticket.setGoFreeChildNum(insuranceHolder.goFreeChildNum);

				// The collector is sent as PassengerInfo.toString, "name;mobile;idCard", and the
				// same string is used for the return leg.
				String gopassengerStr = passenger.toString();
				ticket.setGoPassenger(gopassengerStr);
				ticket.setInsuranceType(insuranceHolder.insurancePrice);
				ticket.setGoInsurances(exchangeInsurance(insuranceHolder.insurances));

				boolean isRoundTrip = roundTrip && backHolder != null
						&& getCoach(backHolder.coachId) != null;

				if (isRoundTrip) {

					Coach backCoach = getCoach(backHolder.coachId);
					ticket.setBackCoach(backCoach);
					ticket.setBackCount(insuranceHolder.backTicketNum);
					ticket.setBackFreeChildNum(insuranceHolder.backFreeChildNum);

					ticket.setBackPassenger(gopassengerStr);
					ticket.setInsuranceType(insuranceHolder.insurancePrice);
					ticket.setBackInsrances(exchangeInsurance(insuranceHolder.insurances));

					// 检查去程、返程班次是否可购买
					if (!goCoach.isCanBuy() && !backCoach.isCanBuy()) {
						showdialog("当前选择的去、返程班次已不可购买，请重新选择班次！");
						return;
					}
					if (!goCoach.isCanBuy()) {
						showdialog("当前选择的去程班次已不可购买，请重新选择去程班次！");
						return;
					}
					if (!backCoach.isCanBuy()) {
						showdialog("当前选择的返程班次已不可购买，请重新选择返程班次！");
						return;
					}
				} else if (!goCoach.isCanBuy()) {
					showdialog("当前选择的班次已不可购买，请重新选择班次！");
					return;
				}

				submitButton.setEnabled(false);

				// Voucher and coupon ids are attached only when present; coupons are sent as ids
				// built by exchangRebateCoupons.
				if (usedVoucher > 0) {
					ticket.setVoucher(usedVoucher);
				}

				if (usedCoupons.size() > 0) {
					ticket.setRebateCoupons(exchangRebateCoupons());
				}
				new SubmitOrderTask().execute(new OrderParams[] { ticket });
			}

		}
	}

	/**
	 * Each insurer becomes its "name;mobile;idCard" string; a null list stays null.
	 */
	private ArrayList exchangeInsurance(List insurances) {
		if (insurances == null) {
			return null;
		}
		ArrayList list = new ArrayList(insurances.size());
		for (int i = 0; i < insurances.size(); i++) {
			list.add(((PassengerInfo) insurances.get(i)).toString());
		}
		return list;
	}

	private ArrayList exchangRebateCoupons() {
		ArrayList result = new ArrayList();
		Coupon coupon;
		// The loop body assigns coupon before the update clause adds its id, so each coupon id is
		// collected in list order.
		for (Iterator iterator = usedCoupons.iterator(); iterator.hasNext(); result
				.add(coupon.getCouponId()))
			coupon = (Coupon) iterator.next();

		return result;
	}

	@SuppressWarnings("unused")
	private final class SubmitOrderTask extends AbstractAsyncTask<OrderParams, Void> {
		private OrderParams submitTicket;
		private Order order;
		private Object result;
		boolean isError;

		public SubmitOrderTask() {
			super(OrderFillNewActivity.this, "下单中…", true,
					false);
		}

		protected Boolean doInBackground(OrderParams... args) {
			Boolean success = false;
			submitTicket = args[0];
			// QR-scan entries are marked on the parameters right before sending.
			submitTicket.setIsQrScan(fromQrScan);
			result = m_TicketService.createOrder(submitTicket);

			// A String counts as success too, with isError set, so that onSuccess can parse it and
			// show the failure dialog.
			if (result instanceof Order) {
				isError = false;
				success = true;
			} else if (result instanceof String) {
				isError = true;
				success = true;
			}

			return success;
		}

		@Override
		protected void onCancel() {
			submitButton.setEnabled(true);
		}

		@Override
		protected void onSuccess() {
			submitButton.setEnabled(true);
			if (!isError) {
				order = (Order) result;
				// The new order goes through Order.orderFlush before the order page opens with its
				// remote id and the departure times in epoch milliseconds.
				Order.orderFlush(order);
				Intent intent = new Intent(
						OrderFillNewActivity.this, OrderActivity.class);
				intent.putExtra("object", order.getPersistenceId().getRemoteId());
				intent.putExtra("from_orderfill", true);
				if (submitTicket.getGoCaoch() != null
						&& submitTicket.getGoCaoch().getDepartTime() != null) {
					intent.putExtra("goTime", submitTicket.getGoCaoch().getDepartTime()
							.getTime());
				}
				if (roundTrip
						&& submitTicket.getBackCoach() != null
						&& submitTicket.getBackCoach().getDepartTime() != null) {
					intent.putExtra("backTime", submitTicket.getBackCoach()
							.getDepartTime().getTime());
				}
				startActivity(intent);
			} else {
				String result_temp = (String) result;
				// A result such as code|go gives that code and goFlag true, and code|back gives
				// goFlag false; a code that cannot be parsed becomes Order.ERROR_DEFAULT, and a
				// result with fewer than two parts shows no dialog.
				String[] splits = result_temp.split("\\|");
				if (splits.length >= 2) {
					int errorCode = Misc.toInt(splits[0], Order.ERROR_DEFAULT);
					boolean goSplit = "go".equals(splits[1]);
					orderFailInfo = new OrderFailInfo(errorCode, goSplit);
					showDialog(11);
				}

			}

		}

		@Override
		protected void onFailure() {
			onCancel();
		}
	}

	/**
	 * Holds the parsed failure for dialog 11: the error code and whether the outbound leg failed.
	 */
	final class OrderFailInfo {
		public int errorCode;
		public boolean goFlag;

		public OrderFailInfo(int errorCode, boolean goFlag) {
			this.errorCode = errorCode;
			this.goFlag = goFlag;
		}
	}

	/**
	 * The constructor takes outbound change flags, time and price first, then the return ones, in
	 * a different order from the field declarations.
	 */
	final class PriceChangeInfo {
		boolean backPriceChanged;
		boolean backTimeChanged;
		Date newBackTime;
		double newBackPrice;
		double newGoPrice;
		Date newGoTime;
		boolean priceChanged;
		boolean timeChanged;

		public PriceChangeInfo(boolean timeChanged, boolean priceChanged,
				Date goTime, double gonewprice, boolean backTimeChanged,
				boolean backPriceChanged, Date backnewTime, double backnewprice) {
			this.timeChanged = timeChanged;
			this.priceChanged = priceChanged;
			this.newGoTime = goTime;
			this.newGoPrice = gonewprice;

			this.newBackTime = backnewTime;
			this.backTimeChanged = backTimeChanged;
			this.backPriceChanged = backPriceChanged;
			this.newBackPrice = backnewprice;
		}
	}

	/**
	 * Asks the system service whether insurance is offered, writes the answer into
	 * insuranceEnabled and returns it as the task result.
	 */
	private final class InsuranceCheckTask extends AbstractAsyncTask<Void, Void> {
		public InsuranceCheckTask() {
			super(OrderFillNewActivity.this, "", false, false);
		}

		protected Boolean doInBackground(Void... params) {
			OrderFillNewActivity.this.insuranceEnabled = m_SystemService
					.isInsuranceOpen();
			return insuranceEnabled;
		}

		@Override
		protected void onSuccess() {
			// The row appears only when a collector already exists; otherwise resultPasseger shows
			// it later.
			if (insuranceEnabled && passenger != null) {
				insuranceText.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onFailure() {
			insuranceText.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-reads the chosen coaches from the server after a card-type coupon is used. It then
	 * redraws, reports changes, clears discounts, reloads the promotion and warns when a chosen
	 * coach can no longer be bought.
	 */
	private final class RefreshCoachTask extends AbstractAsyncTask<Void, Void> {
		private Coach backCoach;
		private Coach gocoach;
		private Coach newBackCoach;
		private Coach newcoach;

		public RefreshCoachTask() {
			super(OrderFillNewActivity.this, "数据更新中", true, false);
		}

		protected Boolean doInBackground(Void... args) {
			// Assumes an outbound coach is resolvable; the fresh copy is fetched by its remote id.
			gocoach = getCoach(goHolder.coachId);
			String cocachid = gocoach.getPersistenceId().getRemoteId();
			newcoach = m_TicketService.updateCoachMsg(cocachid);
			if (newcoach != null) {
				newcoach.markTimestamp();
			}

			// 是否是往返
			boolean isRoundTrip = roundTrip && backHolder != null
					&& getCoach(backHolder.coachId) != null;

			if (isRoundTrip) {
				backCoach = getCoach(backHolder.coachId);
				String backCoachId = backCoach.getPersistenceId().getRemoteId();
				newBackCoach = m_TicketService.updateCoachMsg(backCoachId);
				if (newBackCoach != null) {
					newBackCoach.markTimestamp();
				}
			}

			return true;
		}

		@Override
		protected void onSuccess() {
			updateCoachView(goHolder);
			updateCoachView(backHolder);

			// 通过获得信息与以前存入信息作对比，判定金额或时间的变化
			checkupdate(gocoach, newcoach, backCoach, newBackCoach);

			/**
			 * 刷新优惠券、代金券，计算合计金额
			 */
			updateFeeList();

			// 清空
			resetActivityInfo();
			updatePromo();
			
			guide();

			// The saleability warnings mirror clickSubmitOrder, so the user is told before trying
			// to submit.
			Coach coach = getCoach(goHolder.coachId);
			if (coach != null) {
				boolean isRoundTrip = roundTrip && backHolder != null;

				Coach coach2 = isRoundTrip ? getCoach(backHolder.coachId)
						: null;

				if (coach2 != null) {
					if (!coach.isCanBuy() && !coach2.isCanBuy()) {
						showdialog("当前选择的去、返程班次已不可购买，请重新选择班次！");
					} else if (!coach.isCanBuy()) {
						showdialog("当前选择的去程班次已不可购买，请重新选择去程班次！");
					} else if (!coach2.isCanBuy()) {
						showdialog("当前选择的返程班次已不可购买，请重新选择返程班次！");
					}

				} else {
					if (!coach.isCanBuy()) {
						showdialog("当前选择的班次已不可购买，请重新选择班次！");
					}
				}
			}
		}

	}

	/**
	 * Refreshes one leg's coach by remote id. The task succeeds only when the service returns a
	 * coach. onSuccess adopts the holder as goHolder or backHolder, records the new coach id in
	 * insuranceHolder, checks that leg for changes and, for the return leg, aligns the ticket
	 * counts. It then redraws the card and bill, clears discounts and reloads the promotion.
	 */
	private final class CoachPriceTask extends AbstractAsyncTask<Void, Void> {
		Coach goCoach;
		private CoachHolder holder;
		Coach newCoach;

		public CoachPriceTask(CoachHolder h) {
			super(OrderFillNewActivity.this, "票价更新中", true, false);
			this.holder = h;
		}

		protected Boolean doInBackground(Void... arg0) {
			goCoach = getCoach(holder.coachId);
			String coachId = goCoach.getPersistenceId().getRemoteId();
			newCoach = m_TicketService.updateCoachMsg(coachId);
			return newCoach != null ? true : false;
		}

		@Override
		protected void onSuccess() {
			newCoach.markTimestamp();
			newCoach.flush();

			if (holder.isGo) {
				goHolder = holder;
				insuranceHolder.goCoachId = newCoach.getPersistenceId().getId();

				checkupdate(goCoach, newCoach, null, null);
			} else {
				backHolder = holder;
				insuranceHolder.backCoachId = newCoach.getPersistenceId()
						.getId();

				// The return leg is passed in the back-coach slots so that the dialog labels its
				// changes as return changes.
				checkupdate(null, null, goCoach, newCoach);
				// 返程时也需要核对张数
				checkTicknum();
				
				updatePassegerMsg();
			}

			updateCoachView(holder);
			updateFeeList();
			resetActivityInfo();
			updatePromo();
			
			guide();
			
			//展示特价票提示
			showTejiaTip();
		}
	}

	/**
	 * Counts down the QR-scan deadline: each tick shows the remaining time in the guide view, and
	 * the finish marks the page as timed out.
	 */
	private final class OrderCountdownTimer extends CountDownTimer {
		public OrderCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (!isFinishing() && !isDestroyed() && guideView != null) {
				timedOut = true;

				guideView.showGuideText(timeoutMessage);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Once the activity is finishing or destroyed, or the guide view is missing, the timer
			// cancels itself instead of updating the screen.
			if (!(isFinishing() || isDestroyed() || guideView == null)) {
				String timeText = PageHelp.formatSecond2Minute(millisUntilFinished);
				guideView.showGuideText(Html
						.fromHtml("请在" + PageHelp.addMainToText(timeText) + "内提交订单"));
			} else {
				countdownTimer.cancel();
			}
		}
	}
	
	/**
	 * Serializable so it can travel through intents to the return-coach picker and back. The label
	 * is set from roundTrip and isGo at construction, and updateCoachView rewrites the outbound
	 * label later.
	 */
	public static final class CoachHolder implements Serializable {

		public String coachId;
		public boolean isGo;
		public boolean roundTrip;
		public boolean selected;
		public String label;
		/**
		 * 当前车次的时间
		 */
		public Date date;

		public CoachHolder(String coachId, boolean roundTrip, boolean isGo) {
			this.coachId = coachId;
			this.roundTrip = roundTrip;
			this.isGo = isGo;

			if (roundTrip) {
				label = isGo ? "去程" : "返程";
			} else {
				label = "单程";
			}
		}

		/**
		 * 设置班次时间
		 */
		public final void setDate(Date date) {
			this.date = date;
		}

		/**
		 * 获取班次时间
		 */
		public final Date getDate() {
			return date;
		}
	}

	/**
	 * Serializable bundle of counts and insurance choices, passed to the collector page.
	 * insurancePrice stays -1 until the insurance page returns a value; counts start at 1;
	 * free-child counts use -1 for none.
	 */
	public static final class InsuranceHolder implements Serializable {

		/**
		 * 去程车次ID
		 */
		public String goCoachId;

		/**
		 * 返程车次ID
		 */
		public String backCoachId;

		/**
		 * 保单人信息列表
		 */
		public List insurances = new ArrayList();

		/**
		 * 保险价格，单位为元
		 */
		public int insurancePrice = -1;

		/**
		 * 去程车票购买张数
		 */
		public int goTicketNum = 1;

		/**
		 * 返程车票购买张数
		 */
		public int backTicketNum = 1;

		/**
		 * 去程免票儿童数目
		 */
		public int goFreeChildNum = -1;

		/**
		 * 返程免票儿童数目
		 */
		public int backFreeChildNum = -1;

		/**
		 * 取票人信息
		 */
		public PassengerInfo passenger;

		public final int getInsuranceSize() {
			int size = insurances.size();
			// Never returns less than 1: an empty list reports 1 and three insurers report 3.
			return size <= 0 ? 1 : size;
		}

		/**
		 * 是否填写过保单信息
		 */
		public final boolean hasFillInSurance() {
			return insurances.size() > 0;
		}
	}

	/**
	 * Ticket collector or insured person. Its string form is "name;mobile;idCard", while the
	 * three-argument constructor takes name, idCard, mobile in that order.
	 */
	public static final class PassengerInfo implements Serializable {
		public PassengerInfo(String name, String idCard, String mobile) {
			this.name = name;
			this.mobile = mobile;
			this.idCard = idCard;
		}

		public PassengerInfo(String str) {
			// Parses the toString form: "a;b;c" sets name a, mobile b and idCard c; any other
			// number of parts leaves all fields null.
			String[] split = Misc.toString(str)
					.split(";");
			if (split.length == 3) {
				this.name = split[0];
				this.mobile = split[1];
				this.idCard = split[2];
			}
		}

		public PassengerInfo() {
		}

		public PassengerInfo(UsualPassenger u) {
			this(u.getName(), u.getIdCard(), u.getMobile());
		}

		// 乘客姓名
		public String name;

		// 乘客的身份证
		public String idCard;

		// 乘客的手机号码
		public String mobile;

		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(name).append(";").append(mobile).append(";")
					.append(idCard);
			return sb.toString();
		}
	}

	/**
	 * Inner (non-static) so that getAmount can read the activity's promoInfo and insuranceHolder.
	 * promoStart and promoEnd both default to 0, so hasPromoMsg is false until mergerPrice records
	 * a caption.
	 */
	private final class PriceInfo {

		// 购票的总金额。
		double ticketPrice;

		/**
		 * 保险费用
		 */
		double insurancePrice;

		/**
		 * 代金券
		 */
		double voucherAmount;

		/**
		 * 使用的优惠券金额
		 */
		double rebateAmount;

		// 促销信息开始位置
		int promoStart;

		// 促销信息结束位置
		int promoEnd;

		// 消息
		StringBuilder message = new StringBuilder();

		// 现场需付的余款
		double onsitePayment;

		public final boolean hasPromoMsg() {
			return promoStart >= 0 && promoEnd > promoStart;
		}

		/**
		 * Computes the amount due: tickets minus voucher, coupons and promo, floored at 0, plus
		 * insurance, which is never discounted. With tickets 100, voucher 10, coupons 20, promo 5
		 * and insurance 6, the result is 71. A voucher of 120 floors the ticket part at 0 and
		 * leaves 6. When discounts reach zero or below and insurers exist, a note is added to the
		 * message.
		 */
		public final double getAmount() {
			// 先计算扣除代金券和优惠券后的票款
			double ret = new BigDecimal(Misc.toDecimalString(ticketPrice)).subtract(new BigDecimal(Misc.toDecimalString(voucherAmount)))
					.subtract(new BigDecimal(Misc.toDecimalString(rebateAmount))).doubleValue();
			
			double promoInfoAmount = promoInfo != null ? promoInfo.getPresentAmount() : 0;

			if (promoInfoAmount > 0) {
				// 存在促销减免时，再减去减免金额
				ret = new BigDecimal(Misc.toDecimalString(ret)).subtract(new BigDecimal(Misc.toDecimalString(promoInfoAmount))).doubleValue();
			}

			// The first result is used only to decide whether the insurance note is added; the
			// amount returned is computed below.
			if ((voucherAmount > 0 || rebateAmount > 0 || promoInfoAmount > 0) && ret <= 0) {
				if (insuranceHolder.insurances != null && insuranceHolder.insurances.size() > 0) {
					//保险不可用代金券或优惠券抵扣
					message.append("\n注：购买的保险不能使用优惠券或代金券抵扣\n");
				}
			}
			
			// 票款减去代金券和优惠券后的金额（保险另加，不参与抵扣）
			double mticket =  OrderFillNewActivity.this.countrealAmount(ticketPrice, 0, voucherAmount, rebateAmount);
			
			// 减去促销减免
			if (promoInfoAmount > 0) {
				mticket = OrderFillNewActivity.this.countrealAmount(mticket,
						promoInfoAmount);
			}
			
			return OrderFillNewActivity.this.countrealAmount(mticket <= 0 ? 0 : mticket, insurancePrice, 0, 0);
		}
	}

	/*
	 * 获取免票儿童说明的地址，成功后打开说明页面
	 */
	private final class ChildFeedRuleTask extends AbstractAsyncTask<String, Void> {
		/**
		 * The rule link is chosen by whether the coach supports free children; an empty link
		 * counts as failure and shows a toast instead of opening the page.
		 */
		String url;
		boolean isSupportFreeChild;

		public ChildFeedRuleTask(Activity context, boolean isSupportFreeChild) {
			super(context, "请稍后", true, true);
			this.isSupportFreeChild = isSupportFreeChild;
		}

		protected Boolean doInBackground(String... params) {
			url = m_TicketService.loadChildRuleLink(isSupportFreeChild);
			return !Misc.isEmpty(url);
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			Intent intent = new Intent(OrderFillNewActivity.this,
					ChildFeedRuleActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		@Override
		protected void onFailure() {
			super.onFailure();
			showmsg("噢，加载免票儿童说明失败~");
		}
	}

	/**
	 * Opens the help page with one text, chosen in this order: the QR-scan notice; the
	 * return-coach prompt; ticket pickup and refund ways for special-fare legs (both, outbound,
	 * then return); the single-trip refund rules when no random tip would apply; and finally the
	 * general filling steps. Help appears only when logged in and guides are enabled, or for a QR
	 * scan with a special-fare leg.
	 */
	@Override
	public void onGuide(View view, GuideView gv) {
		Coach goCoach = getCoach(goHolder.coachId);
		
		boolean isRoundTrip =  roundTrip && backHolder != null && getCoach(backHolder.coachId) != null; 
		
		Coach backCoach = isRoundTrip ? getCoach(backHolder.coachId) : null;

		// True when either chosen leg is isTejia with a cash fee above 0; for QR-scan entries this
		// alone enables the help even with guides switched off.
		boolean isClodDip = (goCoach != null && goCoach.isTejia() && goCoach.getCashFee() > 0)
				|| (isRoundTrip && backCoach != null && backCoach.isTejia() && backCoach
						.getCashFee() > 0);

		// 如果是成功登录，才显示导航页面
		// 如果从二维码访问进来，导航页面只显示特价票等票务问题
		if ((guideEnabled || (fromQrScan && isClodDip)) && hasLogin()) {
			if (fromQrScan) {
				showHelper("本次扫码购票需要在限定时间内填写订单。");
			} else {
				if (goHolder.coachId != null) {
					if (roundTrip && backHolder != null
							&& getCoach(backHolder.coachId) == null) {
						showHelper("您可以选择返程班次。");
						return;
					}

					if (backCoach != null
							&& (goCoach.isTejia() && goCoach
									.getCashFee() > 0)
							&& (backCoach.isTejia() && backCoach
									.getCashFee() > 0)) {

						String info = goCoach.getGetTicketWay()
								+ "<br>"
								+ goCoach
										.getRefoundWay()
								+ "<br>"
								+ backCoach
										.getGetTicketWay()
								+ "<br>"
								+ backCoach
										.getRefoundWay();

						showHelper(info);
						return;
					}

					if (goCoach.isTejia()
							&& goCoach.getCashFee() > 0) {

						String info = goCoach.getGetTicketWay()
								+ "<br>"
								+ goCoach
										.getRefoundWay();

						showHelper(info);
						return;
					}

					if (isRoundTrip
							&& backCoach != null
							&& backCoach.isTejia()
							&& backCoach
									.getCashFee() > 0) {

						String info = backCoach
								.getGetTicketWay()
								+ "<br>"
								+ backCoach
										.getRefoundWay();
						showHelper(info);
						return;
					}

					// The refund text is used unless the last guide() draw allowed a random tip
					// that would have asked for a collector or for unused discounts.
					if ((passenger != null || !randomTip) &&
							(promoInfo == null || !(promoInfo.isCanUseCoupon() || promoInfo.isCanUserVoucher()) || usedVoucher > 0 || !usedCoupons.isEmpty() || !randomTip)) {
						StringBuilder s = getRefundWayMsg(goCoach, backCoach);
						if (s.length() > 0) {
							showHelper(s.toString());
							return;
						}
					}
				}
				showHelper("在填写订单时，请先选择班次，然后填写取票人信息，最后选择购票优惠。");
			}
		}
	}

	/**
	 * 显示班次帮助信息
	 */
	private void showHelper(String info) {
		// The help text goes in the "object" extra of HelperActivity.
		Intent intent = new Intent(this, HelperActivity.class);
		intent.putExtra("object", info);
		startActivity(intent);
	}

	/**
	 * Returns the online part of a payment, never below 0: 100 with 60 on site gives 40, and 50
	 * with 60 on site gives 0.
	 */
	private double getshowpay(double ret, double onsitePayment) {
		double subpay = new BigDecimal(Misc.toDecimalString(ret)).subtract(
				new BigDecimal(Misc.toDecimalString(onsitePayment))).doubleValue();
		if (subpay <= 0) {
			subpay = 0;
		}
		return subpay;
	}

	public void guide() {
		// Redrawn on every call, so the random prompts come and go between refreshes.
		randomTip = random.nextInt(10) > 7;
		
		Coach goCoach = getCoach(goHolder.coachId);
		boolean isRoundTrip =  roundTrip && backHolder != null && getCoach(backHolder.coachId) != null; 
		
		Coach backCoach = isRoundTrip ? getCoach(backHolder.coachId) : null;
		
		StringBuilder s = getRefundWayMsg(goCoach, backCoach);
		
		boolean isClodDip = (goCoach != null && goCoach.isTejia()
				&& goCoach.getCashFee() > 0)
				|| (isRoundTrip && backCoach != null
						&& backCoach.isTejia() && backCoach
						.getCashFee() > 0);
		
		// Clears any previous tip first. For QR scans it only starts the countdown, once.
		// Otherwise it shows the first tip that applies: choose a coach, choose a return,
		// special-fare deposit and balance for both legs, outbound, or return, a random prompt for
		// a collector or discounts, and finally the refund rules.
		if ( (guideEnabled || (fromQrScan && isClodDip)) && hasLogin()) {
			// 先清除已显示的提示
			guideView.clearAction();
			if (fromQrScan) {
				if (countdownTimer == null) {
					countdownTimer = new OrderCountdownTimer(
					        180 * 1000,
							1000);
					countdownTimer.start();
				}
			} else {
				if (goHolder.coachId == null) {
					String tip = "请选择" + goHolder.label + "班次";
					guideView.showGuideText(tip, toastDuration);
				} else if (roundTrip && backHolder != null
						&& getCoach(backHolder.coachId) == null) {
					guideView.showGuideText("您可以选择返程班次。", toastDuration);
				} else if ((isRoundTrip && goCoach.isTejia()
						&& goCoach.getCashFee() > 0)
						&& (backCoach != null && backCoach.isTejia() && backCoach
								.getCashFee() > 0)) {
					// Deposit figures come from a fresh getPrice: the online deposit is the amount
					// minus the on-site balance, with the balance itself shown beside it.
					PriceInfo price = getPrice();
					String msg = "该双程班次为特价票，线上立付订金"
							+ PageHelp.formatFee( getshowpay(price.getAmount(), price.onsitePayment))
							+ "元，现场付齐余款"
							+ PageHelp.formatFee(price.onsitePayment)
							+ "元，"
							+ PageHelp.addMainToText("订金不退，电子凭证截图转发无效") + "。";
					guideView.showGuideText(Html.fromHtml(msg));
				} else if (goCoach.isTejia() && goCoach.getCashFee() > 0) {
					PriceInfo price = getPrice();
					double pay = price.getAmount();

					double subpay = getshowpay(pay, price.onsitePayment);
					String msg = (backCoach != null ? goHolder.label : "本")
							+ "班次为特价票，线上立付订金"
							+ PageHelp.formatFee(subpay)
							+ "元，现场付齐余款"
							+ PageHelp.formatFee(price.onsitePayment)
							+ "元，"
							+ PageHelp.addMainToText("订金不退，电子凭证截图转发无效") + "。";

					guideView.showGuideText(Html.fromHtml(msg));
				} else if (isRoundTrip && backCoach != null
						&& backCoach.isTejia() && backCoach.getCashFee() > 0) {
					PriceInfo price = getPrice();
					double pay = price.getAmount();

					double subpay = getshowpay(pay, price.onsitePayment);
					String msg = backHolder.label
							+ "班次为特价票，线上立付订金"
							+ PageHelp.formatFee(subpay)
							+ "元，现场付齐余款"
							+ PageHelp.formatFee(price.onsitePayment)
							+ "元，"
							+ PageHelp.addMainToText("订金不退，电子凭证截图转发无效") + "。";

					guideView.showGuideText(Html.fromHtml(msg), toastDuration);
				} else if (passenger == null && randomTip) {
					guideView.showGuideText("请填写取票人信息", toastDuration);
				} else if (randomTip && promoInfo != null && (promoInfo.isCanUseCoupon() || promoInfo.isCanUserVoucher()) && (usedVoucher <= 0 && usedCoupons.isEmpty())) {
					guideView.showGuideText("请选择购票优惠", toastDuration);
				} else {
					// For round trips getRefundWayMsg returns empty text, so the guide text here
					// is empty.
					guideView.showGuideText(s.toString(), 5000);
				}
			}
		}
	}

	/**
	 * Builds refund text only for a single trip: with an outbound coach and no return coach it
	 * gives "this coach" plus getRefundTip and a full stop; a round trip or a missing outbound
	 * coach gives empty text.
	 */
	private StringBuilder getRefundWayMsg(Coach gocoach, Coach backcoach) {
		StringBuilder s = new StringBuilder();
		boolean b = false;
		if (gocoach != null) {
			b = true;
		}
		boolean c = false;
		if (roundTrip && backcoach != null) {
			c = true;
		}

		if (b) {
			if (c) {
				;
			} else {
				s.append("该" + "班次");

				String tip1 = getRefundTip(gocoach);
				s.append(tip1);

				s.append("。");
			}
		}
		return s;
	}

	/**
	 * Describes refund and rebooking support from three flags. All three give the full list.
	 * Online refund plus rebooking gives "supports online refund, rebooking". Rebooking alone
	 * gives "refund at the station, online rebooking supported". None gives "refund and rebooking
	 * at the station". A null coach gives empty text.
	 */
	private String getRefundTip(Coach coach) {
		StringBuilder s = new StringBuilder();

		if (coach == null) {
			return "";
		}

		if (coach.isEasyRefund() || coach.isCanAlterTicket()
				|| coach.isCanRefund()) {

			if (coach.isEasyRefund() && coach.isCanAlterTicket()
					&& coach.isCanRefund()) {

				s.append("支持易退票、线上退票、改签");

				return s.toString();
			}

			// Easy and online refund are listed in that order and joined by a separator only when
			// both are set.
			if (coach.isEasyRefund()
					|| coach.isCanRefund()) {

				s.append("支持");

				if (coach.isEasyRefund()) {
					s.append("易退票");
					if (coach.isCanRefund()) {
						s.append("、");
					}
				}

				if (coach.isCanRefund()) {
					s.append("线上退票");
				}
			} else {
				s.append("退票需在站场办理");
			}

			// Rebooking is appended after the refund part, with the wording depending on whether
			// any online refund option was listed.
			if (coach.isCanAlterTicket()) {
				if (coach.isEasyRefund()
						|| coach.isCanRefund()) {
					s.append("、改签");
				} else {
					s.append("，支持在线改签");
				}
			} else {
				s.append("，改签需在站场办理");
			}
		} else {
			s.append("退票及改签需在站场办理");
		}
		return s.toString();
	}

}
