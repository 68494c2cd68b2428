/*
 * Lets the user pick a coach departure for one leg of a trip and hands the updated holder back to
 * OrderFillNewActivity. The leg arrives in the intent extra "object" as orderInfo, and the other
 * leg of a round trip, if any, arrives in "otherholder". The list is filled through the refresh
 * listener. onRefresh starts a BackCoachLoadTask thread, and selectedRecommend swaps in
 * recommended coaches. A tap stores the coach id in orderInfo, then judgeCanBuy and goIntoXianquan
 * check it before backToOrderFill returns it. The calendar overlay changes orderInfo's date, which
 * clears the chosen coach and refreshes the list.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.app.CalendarView;
import com.norsato.ui.app.RefreshListView;
import com.norsato.util.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BackCoachActivity extends FragmentBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		CalendarView.OnDateClickListener, RefreshListView.PullToRefreshListener {
	ListView coachListView;
	List coachList;
	CoachListAdapter coachAdapter;
	/**
	 * The leg being chosen; its date, coachId, roundTrip and isGo drive the title, the calendar
	 * checks and the returned result.
	 */
	OrderFillNewActivity.CoachHolder orderInfo;
	/**
	 * The other leg of a round trip; getOtherCoach allows it to be null or to have no coach id.
	 */
	OrderFillNewActivity.CoachHolder otherOrderInfo;
	RefreshListView refreshListView;
	CalendarView calendarView;
	private ImageView calendarButton;
	View calendarContainer;
	View recommendHeaderView;
	/**
	 * Set at the start of each show or hide; while it is true, showCalendar and hideCalendar do
	 * nothing.
	 */
	boolean calendarAnimating;
	private View refundTipView; 

	/**
	 * Keeps the refund tip to one showing per activity instance, on top of the stored preference.
	 */
	private boolean refundTipShown = false;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		initTicketService();
		setContentView(R.layout.coach);
		Intent intent;
		intent = getIntent();
		m_Res = getResources();
		calendarButton = (ImageView) findViewById(R.id.v_headRight);
		m_VtitleRight = calendarButton;
		// Read before initHeader and the adapter so that both can use its label, date and
		// roundTrip flag.
		orderInfo = (OrderFillNewActivity.CoachHolder) intent.getSerializableExtra("object");
		calendarContainer = findViewById(R.id.calendarM);
		coachListView = (ListView) findViewById(R.id.lv_coach);
		recommendHeaderView = getLayoutInflater().inflate(
				R.layout.coach_item_header, null);
		((TextView) recommendHeaderView.findViewById(R.id.tv_back))
				.setText("请选择返程班次");
		// Added before setAdapter and marked not selectable; it stays hidden until
		// selectedRecommend shows it.
		coachListView.addHeaderView(recommendHeaderView, null, false);
		hideView(recommendHeaderView);

		coachAdapter = new CoachListAdapter();
		coachListView.setAdapter(coachAdapter);
		coachListView.setOnItemClickListener(this);

		// The title is the leg label followed by its formatted date, with no separator.
		String s = (new StringBuilder(String.valueOf(orderInfo.label)))
				.append(PageHelp.formatDate(orderInfo.getDate())).toString();
		initHeader(s, true);

		otherOrderInfo = (OrderFillNewActivity.CoachHolder) intent.getSerializableExtra("otherholder");
		calendarButton.setImageDrawable(m_Res
				.getDrawable(R.drawable.bg_btn_calendar));
		calendarButton.setOnClickListener(this);
		calendarContainer.setOnClickListener(this);
		refreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
		refreshListView.init();
		refreshListView.setOnRefreshListener(this, R.layout.coach);
		// onRefresh is the only shown path that loads coaches, so the refresh is requested only
		// after this activity is registered as its listener.
		refreshListView.performRefreshing();
		initRefundTipView();
	}

	private void initRefundTipView() {
		refundTipView = findViewById(R.id.v_refund_tip);
		refundTipCheckBox = (CheckBox) findViewById(R.id.cb_coach_tip);
		refundTipButton = (Button) findViewById(R.id.btn_coach_tip);
		refundTipButton.setOnClickListener(this);
	}

	public void onClick(View view) {
		// Opening or closing the calendar is ignored while the list is being pulled.
		boolean flag = !refreshListView.isPulling();
		if (calendarButton == view && flag)
			showCalendar();

		else if (calendarContainer == view && flag) {
			hideCalendar();
		} else if (refreshListView.getMsgView() == view) {
			selectedRecommend();
		} else if (refundTipButton == view) {
			// Only a checked box stores false under "tip_coach_refund", which stops showRefundTip
			// in later sessions; otherwise the tip is just hidden for now.
			if (refundTipCheckBox.isChecked()) {
				m_Sp.edit().putBoolean("tip_coach_refund", false)
						.commit();
			}
			refundTipView.setVisibility(View.GONE);
		}
	}

	private Coach getCoach() {
		// Resolves orderInfo.coachId, so onItemClick must set that id before this is used.
		return (Coach) m_DataSource.getObject(orderInfo.coachId);
	}

	/**
	 * Returns null when there is no other leg or it has no coach id yet, which skips the
	 * round-trip time check.
	 */
	final Coach getOtherCoach() {
		return otherOrderInfo != null
				&& !Misc.isEmpty(otherOrderInfo.coachId) ? (Coach) m_DataSource
				.getObject(otherOrderInfo.coachId) : null;
	}

	/**
	 * Rejects a coach that cannot be bought, then for a round trip compares departure times.
	 * Example: on the outbound leg, picking 14:00 while the return leaves at 10:00 sets tag_1, and
	 * the dialog gets (14:00, 10:00). Equal times pass both tests. A fans price of zero or less
	 * skips goIntoXianquan.
	 */
	private void judgeCanBuy(final Coach coach) {
		if (!coach.isCanBuy()) {
			showmsg("该班次不能购买");
		} else {
			Coach othercoach = getOtherCoach();
			if (orderInfo.roundTrip&&othercoach!=null) {
				//去程时间比返程晚    
				boolean tag_1 = coach.getDepartTime().after(othercoach.getDepartTime())&&orderInfo.isGo;
				//返程时间比去程早
				boolean tag_2 = coach.getDepartTime().before(othercoach.getDepartTime())&&!orderInfo.isGo;
				if (tag_1) {
					// The outbound time is always passed first, whichever leg is being chosen.
					showdialogWhenTimeOut(coach.getDepartTime(),othercoach.getDepartTime());
					return;
				}else if (tag_2) {
					showdialogWhenTimeOut(othercoach.getDepartTime(),coach.getDepartTime());
					return;
				}
				
			}
			if (coach.getFansPrice() <= 0.0D)
				backToOrderFill();
			else
				goIntoXianquan();
		}
	}

	/**
	 * startTime is the outbound departure and endTime the return departure, both formatted with
	 * getDateText and wrapped in HTML.
	 */
	private void showdialogWhenTimeOut(Date startTime, Date endTime) {
		Spanned str =Html.fromHtml("您购买的是"+ PageHelp.addMainToText("双程票") +"，去程班次的发车时间不能"+ PageHelp.addMainToText("晚于") + "返程班次的发车时间"
		+ PageHelp.addColorToText("[当前的去程班次的发车时间为","#54cfb6") + PageHelp.addMainToText(PageHelp.getDateText(startTime, true))
		+PageHelp.addColorToText("，返程班次的发车时间为","#54cfb6")+ PageHelp.addMainToText(PageHelp.getDateText(endTime, true)+"]")
				);
		showdialog(str);
	}

	private void goIntoXianquan() {
		// Re-reads the coach through orderInfo.coachId instead of taking it as a parameter.
		Coach coach = getCoach();
		if (!coach.isCanBuy()) {
			showmsg("该班次不能购买");
			return;
		}
		if (coach.getFansPrice() <= 0.0D) {
			backToOrderFill();
		} else {
			// Records whether the fans price applies to this selection.
			orderInfo.selected = coach.isFans();
			if (coach.isFans()
					&& coach.getFullPrice() - coach.getFansPrice() > 0.0D
					&& coach.getRemainNumber() == 0) {
				// The sold-out notice only informs; the selection is still returned below.
				showmsg("该优惠班次已被抢光");
			}
			backToOrderFill();
		}
	}

	private void backToOrderFill() {
		Intent intent = new Intent(this, OrderFillNewActivity.class);
		// Sent back under the same key it arrived with; -1 equals Activity.RESULT_OK.
		intent.putExtra("object", orderInfo);
		setResults(-1, intent);
	}

	private void showCalendar() {
		if (!calendarAnimating) {
			calendarAnimating = true;
			// The calendar is found and set up only on the first showing, with a mark on the
			// current date and today as the starting date.
			if (calendarView == null) {
				calendarView = (CalendarView) findViewById(R.id.calendarP);
				calendarView.removeAllMarks();
				calendarView.addMarks(orderInfo.getDate(), Color.parseColor("#54cfb6"), null);
				calendarView.show(getSupportFragmentManager(),
						new Date());
				calendarView.setOnDateClickListener(this);
			}
			calendarContainer.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.fade_in);
			Animation animation1 = AnimationUtils.loadAnimation(this,R.anim.slide_down_in);
			// fillAfter keeps the calendar at its end position; the listener hangs on the
			// container's fade animation.
			animation1.setDuration(500L);
			animation1.setFillAfter(true);
			animation.setAnimationListener(new BackCoachShowCalendarListener(this));

			calendarView.startAnimation(animation1);
			calendarContainer.startAnimation(animation);

		}
	}

	/**
	 * Mirrors showCalendar with fade-out and slide-up animations of the same 500 ms.
	 */
	private void hideCalendar() {
		if (!calendarAnimating) {
			calendarAnimating = true;
			if(calendarView==null){
				return;
			}
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.fade_out);
			Animation animation1 = AnimationUtils.loadAnimation(this,
					R.anim.slide_up_out);
			animation1.setDuration(500L);
			animation1.setFillAfter(true);
			animation.setAnimationListener(new BackCoachHideCalendarListener(this));
			calendarView.startAnimation(animation1);
			calendarContainer.startAnimation(animation);
		}
	}

	private void processLoadCoach() {
		// Without a network only a message is shown and nothing is loaded; otherwise loading runs
		// on a new thread.
		if (hasNoNet())
			showmsg("请查看是否开启了网络");
		else
			(new Thread(new BackCoachLoadTask(this))).start();
	}

	public void onBackPressed() {
		// Back first closes an open calendar instead of leaving the page.
		if (calendarContainer.getVisibility() == View.VISIBLE)
			hideCalendar();
		else
			super.onBackPressed();
	}

	/**
	 * For a round trip, a date on another day that puts the outbound after the return is refused.
	 * Example: the return leg is on the 5th and, on the outbound leg, the user taps the 7th. On
	 * error the calendar stays open. A new valid date clears coachId, retitles the header with s,
	 * moves the mark and refreshes. Tapping the current date just closes the calendar.
	 */
	public void onCalendarClick(Date date, String s, int i, LinearLayout vv) {
		boolean hasError = false;
		if (orderInfo.roundTrip) {
			// Same-day dates are always allowed, whatever their order.
			boolean flag = !DateHelper.isSameDate(date, otherOrderInfo.getDate());
			if (orderInfo.isGo&&(date.after(otherOrderInfo.getDate()) && flag)) {
				hasError = true;
				showmsg("回程日期不能早于去程日期");
			} else if (!orderInfo.isGo
					&& date.before(otherOrderInfo.getDate()) && flag) {
				hasError = true;
				showmsg("回程日期不能早于去程日期");
			}
		}
		if (!hasError) {
			if (!DateHelper.isSameDate(orderInfo.getDate(),
					date)) {
				orderInfo.setDate(date);
				// Clearing the id drops the previous coach, so selectedRecommend will pick the
				// first recommended one.
				orderInfo.coachId = null;
				m_TvHeaderTitle.setText(s);
				calendarView.removeAllMarks();
				calendarView.addMarks(date, Color.parseColor("#54cfb6"),
						null);
				calendarView.notifyChanged();
				refreshListView.performRefreshing();
			}

			hideCalendar();
		}
	}

	public void onRefresh(ListView listview) {
		processLoadCoach();
	}

	public void onItemClick(AdapterView adapterview, View view, int i, long l) {
		// A ListView with a header wraps the adapter, and the header row yields a null item, which
		// the check below skips.
		Coach coach = (Coach) ((Adapter) adapterview.getAdapter()).getItem(i);
		if (coachListView == adapterview && coach != null) {
			if (!coach.isCanBuy()) {
				showmsg("该班次不可购买");
			} else {
				// Stored before judgeCanBuy because goIntoXianquan looks the coach up again by
				// this id.
				orderInfo.coachId = coach.getPersistenceId()
						.getId();
				coach.flush();
				judgeCanBuy(coach);
			}
		}
	}

	/**
	 * Starts as an immutable empty list, so selectedRecommend does nothing until it is replaced.
	 */
	List recommendCoaches = Collections.emptyList();
	int maxRecommendSize = 15;

	/**
	 * Keeps its own list of coaches, replaced wholesale by setData; the item id is simply the
	 * position.
	 */
	final class CoachListAdapter extends BaseAdapter {

		public final void setData(List list) {
			// A null list is ignored and the current rows stay.
			if (list != null) {
				coachItems.clear();
				coachItems.addAll(list);
				notifyDataSetChanged();
			}
		}

		public final int getCount() {
			return coachItems.size();
		}

		public final Coach getItem(int i) {
			return (Coach) coachItems.get(i);
		}

		public final long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses row views through a holder kept in the view tag. Both display branches set
		 * visibility on each pass, because a recycled row may have shown the other kind of coach.
		 */
		public final View getView(int i, View view, ViewGroup viewgroup) {
			CoachItemViewHolder holder = null;
			Coach coach = getItem(i);
			if (null == view) {
				holder = new CoachItemViewHolder();
				view = layoutInflater.inflate(R.layout.coach_item_new, null);
				holder.tejiaView = view.findViewById(R.id.v_tejia);
				holder.ticketNumText = (TextView) view
						.findViewById(R.id.tv_ticketnum);
				holder.canBuyText = (TextView) view
						.findViewById(R.id.tv_coach_canbuy);
				holder.timeText = (TextView) view
						.findViewById(R.id.tv_coach_time);
				holder.coachNumText = (TextView) view
						.findViewById(R.id.tv_coachnum);
				holder.busText = (TextView) view.findViewById(R.id.tv_bus);
				holder.throughNumText = (TextView) view
						.findViewById(R.id.tv_through_num);
				holder.startNameText = (TextView) view
						.findViewById(R.id.tv_startname);
				holder.endNameText = (TextView) view
						.findViewById(R.id.tv_endname);
				holder.startIcon = (ImageView) view.findViewById(R.id.iv_start);
				holder.endIcon = (ImageView) view.findViewById(R.id.iv_end);
				holder.priceText = (TextView) view.findViewById(R.id.tv_price);
				holder.promoText = (TextView) view.findViewById(R.id.tv_promo);
				holder.promoView = view.findViewById(R.id.v_promo);
				view.setTag(holder);
			} else {
				holder = (CoachItemViewHolder) view.getTag();
			}
			if(coach.isCanBuy())
			{
				holder.canBuyText.setBackgroundResource(R.color.main_color);
			    holder.timeText.setTextColor(getResources().getColor(R.color.main_color));
			}else{
				holder.canBuyText.setBackgroundResource(R.color.col_first);
				holder.timeText.setTextColor(getResources().getColor(R.color.col_first));
			}
			
			// A tejia row hides the time and shows the remaining tickets when the count is 0 or
			// more. It shows the title after "通票 " (three characters skipped), so "X通票 A12"
			// becomes "A12". An empty title falls back to the departure time.
			if( coach.isTejia()){
				showView(holder.tejiaView);
				hideView(holder.timeText);
			int ticketNum = coach.getRemainderTicket();
			if (ticketNum >= 0) {
				   showView(holder.ticketNumText);
				   holder.ticketNumText.setText("余" + ticketNum + "张");
			}else{
				    hideView(holder.ticketNumText);		
			}	
			String coachNum = coach.getCoachTitle();
			if(!Misc.isEmpty(coachNum)){
				int s = coachNum.indexOf("通票 ");
				if(-1!=s)
				coachNum=coachNum.substring(s+3);
			holder.coachNumText.setText(coachNum);}
			 else{
				    holder.coachNumText.setText(PageHelp.formatShortTime(coach.getDepartTime()));
			}
			}
			else{
				hideView(holder.tejiaView);
				showView(holder.timeText);
				 holder.timeText.setText(PageHelp.formatShortTime(coach.getDepartTime()));
			// Other rows show the coach number with any note in parentheses, e.g. "K101(note)".
			holder.coachNumText.setText(coach.getCoachNumber()
						+ (Misc.isEmpty(coach.getCoachNote()) ? "" : "("
								+ coach.getCoachNote() + ")"));}
			holder.busText.setText(coach.getBusType());
			String price = PageHelp.addColorToText("￥" + PageHelp.formatFee(Double.valueOf(coach.getFullPrice())), "#fa6648");
			String promo;
			// Refund tags appear only for one-way trips. Example: easy refund, online refund and
			// free child give " [易退票、线上退票、自行退票、免童票]". A tejia coach replaces the whole tag with
			// the no-refund text.
			if(!orderInfo.roundTrip){
				 promo = " [";
				if(coach.isEasyRefund()){
					promo +="易退票、";
				}
				if(coach.isCanRefund()){
					promo +="线上退票、";
				}
				if(coach.isTejia()){
					promo ="[该班次不支持退票]";
				}else{
					promo += "自行退票";
					if(coach.isFreeChild())
					promo +="、免童票";
				promo += "]";
				}
				price +="  "+PageHelp.addColorToText(promo, "#9f9f9f");
			}
			holder.priceText.setText(Html.fromHtml(price));
			// The voucher message is kept in the tag for tagClickListener; an empty one hides the
			// promo area.
			promo = coach.getVoucherMsg();
			if(!Misc.isEmpty(promo)){
				holder.promoText.setText(promo);
				holder.promoView.setVisibility(View.VISIBLE);
				holder.promoText.setTag(promo);
				holder.promoText.setOnClickListener(tagClickListener);
			}else{
				holder.promoView.setVisibility(View.GONE);
			}
			// A count above zero shows "坐N站" unless it is exactly 1 with neither end a through
			// stop, which shows "直达". Example: a count of 3 gives "坐3站".
			if (coach.getStationCount() > 0) {
				if ((coach.isStartThrough() || coach.isEndThrough())
						|| 1 != coach.getStationCount())
					holder.throughNumText.setText(new StringBuilder("坐").append(coach.getStationCount())
							.append("站").toString());
				else
					holder.throughNumText.setText("直达");
				showView(holder.throughNumText);
			} else {
				hideView(holder.throughNumText);
			}
			holder.startNameText.setText("上车：" + coach.getStart().getName());
			holder.endNameText.setText("下车：" + coach.getEnd().getName());
			holder.startIcon.setImageResource(coach.isStartThrough() ? R.drawable.icon_through
					: R.drawable.icon_start);
			holder.endIcon.setImageResource(coach.isEndThrough() ? R.drawable.icon_through
					: R.drawable.icon_dest);
			return view;
		}

		

		private List coachItems;
		LayoutInflater layoutInflater;

		private CoachListAdapter() {
			coachItems = new ArrayList();
			layoutInflater = getLayoutInflater();
		}

		private final class CoachItemViewHolder {

			private TextView startNameText;
			private TextView timeText;
			private TextView endNameText;
			private TextView busText;
			private TextView priceText;
			private TextView promoText;
			private TextView throughNumText;
			private TextView coachNumText;
			private ImageView startIcon;
			private ImageView endIcon;
			private TextView canBuyText;
			private TextView ticketNumText;
			private View promoView;
			View tejiaView;
		}
	}

	/**
	 * Does nothing when the list is null or empty. It moves orderInfo to recommendDate, shows the
	 * recommended coaches with their header, and picks the first one only when no coach is chosen.
	 * The calendar task is posted only if the calendar was ever opened.
	 */
	public void selectedRecommend() {
		if (recommendCoaches != null) {
			if (recommendCoaches.size() != 0) {
				orderInfo.setDate(recommendDate);
				refreshListView.hideMsg();
				coachAdapter.setData(recommendCoaches);
				if (orderInfo.coachId == null) {
					Coach coach = (Coach) recommendCoaches.get(0);
					coach.flush();
					orderInfo.coachId = coach
							.getPersistenceId().getId();
				}
				showView(recommendHeaderView);
				if(calendarView!=null){
				// Runs 550 ms later, just after the 500 ms calendar animations.
				calendarView.postDelayed(new BackCoachRecommendDateTask(this), 550L);
				}
				m_TvHeaderTitle.setText(CalendarView
						.format(orderInfo.getDate()));

			}
		}
	}

	/**
	 * Shows the tip only while the preference is unset or true, and only once per instance.
	 */
	final void showRefundTip() {
		if (m_Sp.getBoolean("tip_coach_refund", true)) {
			if (!refundTipShown) {
				refundTipShown = true;
				refundTipView.setVisibility(View.VISIBLE);
			}
		}
	}

	Date pendingDate;
	/**
	 * The date the recommended coaches belong to; selectedRecommend moves orderInfo to it.
	 */
	Date recommendDate;
	boolean loadingCoaches;
	private Button refundTipButton;
	private CheckBox refundTipCheckBox;

	public void onSildingBack() {
		// A slide-back follows the same calendar-first rule as the back key.
		onBackPressed();
	}

	boolean calendarDismissed;

	/**
	 * Shared by every promo row; the message comes from the tapped view's tag.
	 */
	private View.OnClickListener tagClickListener = new BackCoachPromoClickListener(this);

}
