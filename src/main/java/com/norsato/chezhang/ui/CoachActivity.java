/*
 * Lists the coach departures for the date in an order holder passed in by intent, lets the user
 * pick one, and hands the updated holder back toward the order-fill screen. A pull-to-refresh
 * callback runs processLoadCoach, which searches day by day on a background thread for the nearest
 * date with coaches. It then posts the outcome to the UI thread, which either fills CoachAdapter
 * or offers the found date as a recommendation. The holder's csp date and coachId are the shared
 * state: the search, the calendar, row taps and getView all read or rewrite them. For round trips
 * a second holder for the other leg keeps the going leg from being placed after the return leg.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.CalendarView;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.app.RefreshListView;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.util.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for the header calendar button, the modal backdrop, the enter
 * and XQ buttons, the message view, calendar day taps, pull-to-refresh and list row taps.
 */
public class CoachActivity extends FragmentBaseActivity implements View.OnClickListener,
        CalendarView.OnDateClickListener, RefreshListView.PullToRefreshListener, AdapterView.OnItemClickListener {

    private ListView m_Lv;
    private CoachAdapter m_Adapter;
    /**
     * Shown in the detail panel when the selected coach cannot be bought or is sold out;
     * updateDetail sets it.
     */
    private TextView m_TvCanbuy, m_RouteDesc;
    /**
     * m_VShowDetail is the detail panel for the selected coach. m_LastView is the row view whose
     * check image is drawn as checked, so onItemClick can reset it; a date change clears it.
     */
    private View m_VShowDetail, m_LastView;
    private ImageView m_IVDate;
    private Button m_BtnEnter, m_BtnXQ;
    /**
     * Original background and text colours of the XQ button, captured in onCreate so updateDetail
     * can restore them after switching the button to the disabled look.
     */
    private Drawable m_XQBackground;
    private ColorStateList m_XQTextColor;
    /**
     * Order holder received under the extra "object"; its csp date and coachId are rewritten here,
     * and the same object is sent back in backToOrderFill.
     */
    private OrderFillActivity.OrderHolder m_Holder;
    /**
     * m_List is what the adapter was last given. m_Temlist is the latest load result, written on
     * the search thread and read on the UI thread; null means the load failed and an empty list
     * means no coaches were found.
     */
    private List<Coach> m_List, m_Temlist = Collections.emptyList();
    private CalendarView m_Cv;
    /**
     * Which search found the coaches: m_HasCoachBefore for the forward search from the requested
     * date, m_HasCoachAfter for the backward search toward today. m_IsAni is true while a calendar
     * show or hide animation runs and blocks another from starting.
     */
    private boolean m_HasCoachBefore, m_HasCoachAfter, m_IsAni;
    private View m_CalendarModal;
    /**
     * m_NextDate is the date requested when the load started; m_RecomondDate is the other date
     * offered when coaches were only found on a different day.
     */
    private Date m_NextDate, m_RecomondDate;
    /**
     * Read from the "qrscan" extra and copied into the holder's csp before each load.
     */
    private boolean m_IsQrScan;

    /**
     * Most passes the forward search makes (day offsets 0 to 14 from its start day), and the most
     * days the backward search may cover.
     */
    private int m_SearchMax = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTicketService();
        setContentView(R.layout.coach);
        Intent intent = getIntent();
        m_IsQrScan = intent.getBooleanExtra("qrscan", false);
        m_RefreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
        m_RefreshListView.init();
        m_RefreshListView.setOnRefreshListener(this, R.layout.coach);
        // The holder is required: it is dereferenced right below at the isTwo check and by nearly
        // every method after that.
        m_Holder = (OrderFillActivity.OrderHolder) intent.getSerializableExtra("object");
        m_VtitleRight = m_IVDate = (ImageView) findViewById(R.id.v_headRight);
        m_CalendarModal = findViewById(R.id.calendarM);
        m_Lv = (ListView) findViewById(R.id.lv_coach);
        m_Adapter = new CoachAdapter();
        m_Lv.setAdapter(m_Adapter);
        m_Lv.setOnItemClickListener(this);
        m_Res = getResources();
        // m_Res is assigned on the line above and must be set before this drawable lookup.
        m_IVDate.setImageDrawable(m_Res.getDrawable(R.drawable.style_btn_calendar));
        // For a round trip the header is prefixed with the holder's subject and the other leg's
        // holder is read. m_OtherHolder stays null for one-way orders, and the date checks only
        // touch it when isTwo is set.
        if (m_Holder.isTwo) {
            initHeader(m_Holder.subject + PageHelp.formatDate(m_Holder.csp.getDate()), true);
            m_OtherHolder = (OrderFillActivity.OrderHolder) intent.getSerializableExtra("otherholder");
        } else
            initHeader(PageHelp.formatDate(m_Holder.csp.getDate()), true);
        m_VShowDetail = findViewById(R.id.v_showdetail);
        m_TvCanbuy = (TextView) findViewById(R.id.tv_canbuy);
        m_RouteDesc = (TextView) findViewById(R.id.tv_route_desc);
        m_BtnEnter = (Button) findViewById(R.id.btn_enter);
        m_BtnEnter.setOnClickListener(this);
        m_BtnXQ = (Button) findViewById(R.id.btn_xianquan);
        m_BtnXQ.setOnClickListener(this);
        // Captured before updateDetail can change the button's look.
        m_XQBackground = m_BtnXQ.getBackground();
        m_XQTextColor = m_BtnXQ.getTextColors();
        // The detail panel stays hidden until a coach is selected.
        hideView(m_VShowDetail);
        m_IVDate.setOnClickListener(this);
        m_CalendarModal.setOnClickListener(this);
        // Requests the first refresh from the pull-to-refresh view, for which this activity was
        // registered as listener above; onRefresh then starts processLoadCoach.
        m_RefreshListView.performRefreshing();
    }

    @Override
    public void onClick(View v) {
        // While the list is pulling or loading, the calendar cannot be opened or closed, so the
        // requested date cannot change in the middle of a search.
        boolean noloading = !m_RefreshListView.isPulling();
        if (m_IVDate == v && noloading) {
            showCalendar();
        } else if (m_CalendarModal == v && noloading) {
            hideCalendar();
        } else if (m_BtnEnter == v) {
            judgeCanBuy();
        } else if (m_BtnXQ == v) {
            // Sends the selected coach's XianQuan value to XianquanActivity; request code 2 is
            // what onActivityResult checks for.
            Intent intent = new Intent(this, XianquanActivity.class);
            intent.putExtra("object", getCoach().getXianQuan());
            intent.putExtra("loadNeeded", true);
            intent.putExtra("ask_att", true);
            startActivityForResult(intent, 2);
        } else if (v == m_RefreshListView.getMsgView()) {
            selectedRecommend();
        }
    }

    /**
     * Looks up the selected coach by the holder's coachId in the inherited data source.
     */
    private Coach getCoach() {
        return (Coach) m_DataSource.getObject(m_Holder.coachId);
    }

    /**
     * Null for one-way orders, when no other holder was given, or when the other leg has no coach
     * chosen yet.
     */
    private Coach getOtherCoach() {
        return m_OtherHolder != null && !Misc.isEmpty(m_OtherHolder.coachId) ? (Coach) m_DataSource
                .getObject(m_OtherHolder.coachId) : null;
    }

    /**
     * Runs when the enter button is pressed. The checks run in order: buyable, tickets left, then
     * for round trips the departure order against the other leg, and only then does the fans price
     * decide the next step.
     */
    private void judgeCanBuy() {
        final Coach coach = getCoach();
        if (!coach.isCanBuy()) {
            showmsg("该班次不能购买");
        } else if (coach.getRemainderTicket() == 0) {
            showmsg("该班次已售罄");
        } else {
            Coach othercoach = getOtherCoach();
            if (m_Holder.isTwo && othercoach != null) {
                // 判断去程的发车时间是否晚于返程的发车时间
                boolean gotimeout = m_Holder.isGo ? coach.getDepartTime().after(
                        othercoach.getDepartTime()) : false;
                boolean backtimeout = !m_Holder.isGo ? coach.getDepartTime().before(
                        othercoach.getDepartTime()) : false;
                // Each flag applies only to its own leg: a going leg fails if it leaves after the
                // return coach, a return leg fails if it leaves before the going coach. Example:
                // going 14:00 and return 09:00 on the same day set gotimeout. Both calls pass the
                // going time first, then the return time.
                if (gotimeout) {
                    showdialogWhenTimeOut(coach.getDepartTime(), othercoach.getDepartTime());
                    return;
                } else if (backtimeout) {
                    showdialogWhenTimeOut(othercoach.getDepartTime(), coach.getDepartTime());
                    return;
                }
            }
            // A fans price of zero or less goes straight back; otherwise goIntoXianquan copies the
            // fan flag before returning.
            if (coach.getFansPrice() <= 0) {
                backToOrderFill();
            } else {
                goIntoXianquan();
            }
        }
    }

    private void showdialogWhenTimeOut(Date godate, Date backdate) {
        showdialog(Html.fromHtml("您购买的是" + PageHelp.addMainToText("双程票") + "，去程班次的发车时间不能"
                + PageHelp.addMainToText("晚于") + "返程班次的发车时间"
                + PageHelp.addColorToText("[当前的去程班次的发车时间为", "#54cfb6")
                + PageHelp.addMainToText(PageHelp.getDateText(godate, true))
                + PageHelp.addColorToText("，返程班次的发车时间为", "#54cfb6")
                + PageHelp.addMainToText(PageHelp.getDateText(backdate, true) + "]")));
    }

    /**
     * Repeats the buyable and price checks of judgeCanBuy, so it also holds when called on its
     * own.
     */
    private void goIntoXianquan() {
        Coach coach = getCoach();
        if (!coach.isCanBuy()) {
            showmsg("该班次不能购买");
        } else if (coach.getFansPrice() <= 0) {
            backToOrderFill();
        } else {
            // Copies the coach's isFans flag into the holder for the order-fill screen.
            m_Holder.isFans = coach.isFans();
            // When the coach has a fans discount (full price above fans price) but no discounted
            // places remain, the user is told, yet the holder is still returned below.
            if (coach.isFans() && coach.getFullPrice() - coach.getFansPrice() > 0
                    && coach.getRemainNumber() == 0) {
                showmsg("该优惠班次已被抢光");
            }
            coach.getFlowDepart();
            backToOrderFill();
        }
    }

    /**
     * Returns the holder, with its chosen coachId and date, through the inherited setResults with
     * RESULT_OK.
     */
    private void backToOrderFill() {
        Intent data = new Intent(this, OrderFillActivity.class);
        data.putExtra("object", m_Holder);
        setResults(RESULT_OK, data);
    }

    private void showCalendar() {
        // Ignored while an animation is running; the flag is cleared when the backdrop's fade-in
        // ends.
        if (!m_IsAni) {
            m_IsAni = true;
            // The calendar view is set up only on first open: it marks the holder's date and is
            // shown with the current date. Later date changes move the mark in onCalendarClick and
            // selectedRecommend.
            if (m_Cv == null) {
                m_Cv = (CalendarView) findViewById(R.id.calendarP);
                m_Cv.removeAllMarks();
                m_Cv.addMarks(m_Holder.csp.getDate(), Color.parseColor("#54cfb6"), null);
                m_Cv.show(getSupportFragmentManager(), new Date());
                m_Cv.setOnDateClickListener(this);
            }
            // The backdrop becomes visible before its fade-in so it can be animated and take taps.
            m_CalendarModal.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            Animation anicv = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
            anicv.setDuration(500);
            // Fill-after keeps the calendar at the slide's end position once it finishes.
            anicv.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_IsAni = false;
                }
            });
            m_Cv.startAnimation(anicv);
            m_CalendarModal.startAnimation(anim);
        }
    }

    private void hideCalendar() {
        // Uses the same m_IsAni guard as showCalendar.
        if (!m_IsAni) {
            m_IsAni = true;
            if (m_Cv != null) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                Animation anicv = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);
                anicv.setDuration(500);
                anicv.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The backdrop is removed only after its fade-out ends, so it stays in
                        // place, still taking taps, while the calendar slides away.
                        m_CalendarModal.setVisibility(View.GONE);
                        m_IsAni = false;
                    }
                });
                m_Cv.startAnimation(anicv);
                m_CalendarModal.startAnimation(anim);
            }
        }
    }

    /**
     * Runs from onRefresh. It searches forward from the requested date, or from today if that date
     * has passed. If nothing is found and the requested date is still ahead, it then searches
     * backward from that date toward tomorrow. The result is left in m_Temlist and the holder's
     * csp date and then applied on the UI thread.
     */
    private void processLoadCoach() {
        // Without a network no thread starts, and the refresh is finished here.
        if (hasNoNet()) {
            showmsg("请查看是否开启了网络");
            m_RefreshListView.finishRefreshing();
        } else
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The flags are reset on every load because the UI step reads them to word the
                    // recommendation.
                    m_HasCoachBefore = false;
                    m_HasCoachAfter = false;
                    m_Holder.csp.setQrScan(m_IsQrScan);
                    m_NextDate = m_Holder.csp.getDate();// 进行对比的时候不要直接用这个Date，因为这个date对象改变，csp中的也会改变，引用是同一个
                    m_RecomondDate = m_NextDate;
                    int count = 0;
                    Calendar c = Calendar.getInstance();
                    Date today = new Date();
                    // Whole 24-hour periods from the requested date to now, truncated: a date 30
                    // hours back gives 1, so the search starts from today; one 20 hours back gives
                    // 0, so the requested date itself is tried.
                    boolean isbeforeday = ((int) ((today.getTime() - m_NextDate.getTime()) / (24 * 3600 * 1000))) > 0;
                    // Each pass tries the start day plus count days. The loop stops on a failed
                    // load (null), on a non-empty list, or after m_SearchMax passes.
                    do {
                        m_HasCoachBefore = true;// 在发现没有班次时仍然先假定有班次
                        if (isbeforeday) {
                            m_Holder.csp.setDate(today);
                            c.setTime(today);
                        } else
                            c.setTime(m_NextDate);
                        c.add(Calendar.DATE, count);
                        m_Holder.csp.setDate(c.getTime());
                        // For a round trip, days that would put the going leg after the return
                        // leg's date, or the return leg before the going leg's date, are skipped
                        // without a load; the same calendar day is always allowed.
                        if (m_Holder.isTwo) {
                            boolean nosame = !DateHelper.isSameDate(m_Holder.csp.getDate(),
                                    m_OtherHolder.csp.getDate());
                            if (m_Holder.isGo && m_Holder.csp.getDate().after(m_OtherHolder.csp.getDate()) && nosame
                                    || !m_Holder.isGo && m_Holder.csp.getDate().before(m_OtherHolder.csp.getDate()) && nosame) {
                                count++;
                                // m_Temlist is emptied, so the while test goes on to the next day
                                // rather than ending on an earlier result.
                                m_Temlist = Collections.emptyList();
                                continue;
                            }
                        }
                        m_Temlist = m_TicketService.loadCoaches(m_Holder.csp);
                        count++;
                    } while (m_Temlist != null && m_Temlist.isEmpty() && count < m_SearchMax);
                    // Whole days from now to the requested date, truncated and capped at
                    // m_SearchMax; a date 120 hours ahead gives 5, one 110 hours ahead gives 4.
                    int daycount = (int) ((m_NextDate.getTime() - today.getTime()) / (24 * 3600 * 1000));
                    if (daycount > m_SearchMax) {
                        c.setTime(today);
                        c.add(Calendar.DATE, m_SearchMax);
                        daycount = m_SearchMax;
                    }
                    // Runs only when the forward search ended on a successful but empty load and
                    // the requested date lies ahead. It tries today plus daycount down to today
                    // plus 1, skips round-trip days in the wrong order, and stops at the first
                    // non-empty or failed load.
                    if (m_Temlist != null && m_Temlist.isEmpty() && m_NextDate.after(today)
                            && daycount > 0) { // re过来找今天到当前日期的班次
                        // From here the flags say that any coaches found lie before the requested
                        // date.
                        m_HasCoachBefore = false;
                        m_HasCoachAfter = true;
                        do {
                            c.setTime(today);
                            c.add(Calendar.DATE, daycount);
                            m_Holder.csp.setDate(c.getTime());
                            if (m_Holder.isTwo && (m_Holder.isGo && m_Holder.csp.getDate().after(m_OtherHolder.csp.getDate())
                                    || !m_Holder.isGo && m_Holder.csp.getDate().before(m_OtherHolder.csp.getDate()))) {
                                daycount--;
                                continue;
                            }
                            m_Temlist = m_TicketService.loadCoaches(m_Holder.csp);
                            daycount--;
                        } while (m_Temlist != null && m_Temlist.isEmpty() && daycount > 0);
                    }
                    // Null from loadCoaches is a failed load; an empty list is a successful load
                    // with no coaches.
                    boolean isSuccess = (m_Temlist == null ? false : true);
                    if (isSuccess && m_Temlist.size() > 0) {
                        // Special-price coaches are moved to the front. Each group keeps its
                        // loaded order, and null entries join the normal group.
                        List<Coach> tejiaList = new ArrayList<Coach>();
                        List<Coach> normallist = new ArrayList<Coach>();
                        for (Coach ch : m_Temlist) {
                            if (ch != null && ch.isTejia()) {
                                tejiaList.add(ch);
                            } else {
                                normallist.add(ch);
                            }
                        }
                        tejiaList.addAll(normallist);
                        m_Temlist = tejiaList;
                    }
                    // The UI step is skipped once the activity is finishing or destroyed, so no
                    // views are touched after that.
                    if(!isFinishing()
                            && !isDestroyed())
                    m_Lv.post(new Runnable() {

                        @Override
                        public void run() {
                            // A recommendation applies when coaches were found, but on a different
                            // day from the one requested.
                            boolean recomm = m_Temlist != null && !m_Temlist.isEmpty()
                                    && !DateHelper.isSameDate(m_NextDate, m_Holder.csp.getDate());
                            m_RefreshListView.finishRefreshing();
                            m_RefreshListView.hideMsg();
                            hideView(m_VShowDetail);
                            if (m_Temlist != null) {
                                // While recommending, the list is shown empty until the user
                                // accepts the other date through the dialog or the message view.
                                m_List = Collections.emptyList();
                                if (!recomm)
                                    m_List = m_Temlist;
                                m_Adapter.setData(m_List);
                                // Nothing was found in the whole search, so the message names the
                                // requested date and the m_SearchMax day span.
                                if (m_Temlist.size() == 0) {
                                    String spec = "";
                                    if (m_Holder.isTwo) {
                                        spec = "的" + m_Holder.subject;
                                    }
                                    m_RefreshListView.showMsg(Html.fromHtml("该线路自"
                                            + PageHelp.addMainToText(PageHelp.formatDate(m_NextDate))
                                            + "起<br>未来" + m_SearchMax + "天无可购" + spec
                                            + "买班次~<br>建议选择其他线路的班次！"));
                                } else {
                                    // The message view's click listener is cleared first and is
                                    // set again only when a recommendation is shown.
                                    m_RefreshListView.getMsgView().setOnClickListener(null);
                                    m_RefreshListView.getMsgView().setTextSize(recomm ? 14 : 13);
                                    m_RefreshListView.getMsgView().setLineSpacing(recomm ? 2.0f : 1.0f, 1.0f);
                                    m_RefreshListView.getMsgView().setHeight(m_RefreshListView.getHeight());
                                    if (recomm) {
                                        // A copy, so later changes to the holder's csp date leave
                                        // the recommended date as it is.
                                        m_RecomondDate = new Date(m_Holder.csp.getDate().getTime());
                                        m_RefreshListView.getMsgView().setOnClickListener(CoachActivity.this);
                                        Calendar c = Calendar.getInstance();
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("该线路");
                                        c.setTime(m_Holder.csp.getDate());
                                        boolean notsameday = !DateHelper.isSameDate(m_NextDate,
                                                c.getTime());
                                        // Names the days without coaches. Forward result: from the
                                        // requested date to the day before the found one, so
                                        // requested the 1st and found the 4th gives the 1st to the
                                        // 3rd, while found the 2nd gives just the 1st. Backward
                                        // result: from the day after the found date up to the
                                        // requested date.
                                        if (m_HasCoachBefore && notsameday) {
                                            // 该线路未来才有班次
                                            c.add(Calendar.DATE, -1);
                                            sb.append(PageHelp.addMainToText(PageHelp.formatDate(m_NextDate)));
                                            if (!DateHelper.isSameDate(m_NextDate, c.getTime())) {
                                                sb.append("到"
                                                        + PageHelp.addMainToText(PageHelp.formatDate(c.getTime())));
                                            }
                                        } else if (m_HasCoachAfter && notsameday) {
                                            c.add(Calendar.DATE, 1);
                                            sb.append(PageHelp.addMainToText(PageHelp.formatDate(c.getTime())));
                                            if (!DateHelper.isSameDate(m_NextDate, c.getTime())) {
                                                sb.append("到"
                                                        + PageHelp.addMainToText(PageHelp.formatDate(m_NextDate)));
                                            }
                                        } else
                                            sb.append(PageHelp.addMainToText(PageHelp.formatDate(m_NextDate)));
                                        sb.append("<br>没有可售的班次了，你可以购买<br>");
                                        // The offer points to later days for a forward result and
                                        // to earlier days for a backward one.
                                        if (m_HasCoachBefore) {
                                            sb.append(PageHelp.addColorToText(PageHelp.formatDate(m_Holder.csp.getDate()), "#54cfb6") + "及之后的班次");
                                        } else if (m_HasCoachAfter) {
                                            sb.append(PageHelp.addColorToText(PageHelp.formatDate(m_Holder.csp.getDate()), "#54cfb6") + "及之前的班次");
                                        }
                                        m_RefreshListView.showMsg(Html.fromHtml(sb.toString() + "，" + PageHelp.addMainToText("点击") + "页面看看吧！<br><br><br>"));
                                        // The same text without line breaks goes into a dialog
                                        // that can only be closed by choosing one of its two
                                        // buttons.
                                        AlertDialog alert = getDialog();
                                        alert.setTitleText("温馨提示");
                                        alert.setPostiveText("去看看");
                                        alert.setNegativeText("不了");
                                        alert.setCanceledOnTouchOutside(false);
                                        alert.setCancelable(false);
                                        alert.setContentText(Html.fromHtml(sb.toString().replace("<br>", "") + "，是否购买？"));
                                        alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

                                            @Override
                                            public void onPositiveClick(View v, AlertDialog dialog) {
                                                selectedRecommend();
                                            }
                                        });
                                        // Declining puts the holder's csp date back to the
                                        // requested date, since the search left it on the found
                                        // date.
                                        alert.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {

                                            @Override
                                            public void onNegativeClick(View v, AlertDialog dialog) {
                                                m_Holder.csp.setDate(m_NextDate);
                                            }
                                        });
                                        alert.create_2().show();
                                    } else {
                                        // With no coach chosen yet, the first row is selected,
                                        // which is a special-price coach if there is one; getView
                                        // then checks that row and fills the detail panel when the
                                        // rows are drawn.
                                        if (m_Holder.coachId == null) {
                                            Coach ch = m_Temlist.get(0);
                                            ch.markTimestamp();
                                            m_Holder.coachId = ch.getPersistenceId().getId();
                                        }
                                    }
                                }
                            } else
                                m_RefreshListView.showMsg("班次信息加载失败了！\n下拉可以重新加载~");
                        }
                    });

                }
            }).start();

    }

    @Override
    public void onBackPressed() {
        // Back first closes the calendar overlay if it is showing.
        if (m_CalendarModal.getVisibility() == View.VISIBLE)
            hideCalendar();
        else
            super.onBackPressed();
    }

    @Override
    public void onCalendarClick(Date date, String formatdate, int curMoth, LinearLayout calendar) {
        // For a round trip, a going date after the return date, or a return date before the going
        // date, is refused with the same message, unless both fall on the same calendar day.
        if (m_Holder.isTwo) {
            boolean nosame = !DateHelper.isSameDate(date, m_OtherHolder.csp.getDate());
            if (m_Holder.isGo && date.after(m_OtherHolder.csp.getDate()) && nosame) {
                showmsg("回程日期不能早于去程日期");
                return;
            } else if (!m_Holder.isGo && date.before(m_OtherHolder.csp.getDate()) && nosame) {
                showmsg("回程日期不能早于去程日期");
                return;
            }
        }
        // Only a different day changes anything: the selected coach and checked row are cleared,
        // the calendar mark moves and a reload starts. The calendar is closed either way.
        if (!DateHelper.isSameDate(m_Holder.csp.getDate(), date)) {// 不是同一天
            m_Holder.csp.setDate(date);
            m_Holder.coachId = null;
            m_LastView = null;
            m_TvHeaderTitle.setText(formatdate);
            m_Cv.removeAllMarks();
            m_Cv.addMarks(date, Color.parseColor("#54cfb6"), null);
            m_Cv.notifyChanged();
            m_RefreshListView.performRefreshing();
        }
        hideCalendar();
    }

    /**
     * Pull-to-refresh callback. processLoadCoach finishes the refresh itself, either at once when
     * there is no network or in its posted UI step.
     */
    @Override
    public void onRefresh(ListView listview) {
        processLoadCoach();
    }

    /**
     * Rows are held in the adapter's own list, so replacing m_List or m_Temlist does not change
     * what is shown until setData runs again.
     */
    private class CoachAdapter extends BaseAdapter {

        private List<Coach> list = new ArrayList<Coach>();
        LayoutInflater inflater = getLayoutInflater();

        /**
         * A null list is ignored and the previous rows stay. Otherwise the rows are copied into
         * the adapter's own list and the list view is told.
         */
        public void setData(List<Coach> list) {
            if (list != null) {
                this.list.clear();
                this.list.addAll(list);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Coach getItem(int position) {
            return list.get(position);
        }

        /**
         * The position serves as the id; onItemClick fetches the coach through getItem instead.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a new row caches its child views in a Holder set as its tag, and a
         * reused row gets them back from that tag.
         */
        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            Coach ch = list.get(position);
            Holder holder;
            if (cv == null) {
                holder = new Holder();
                cv = inflater.inflate(R.layout.coach_item, null);
                holder.name = (TextView) cv.findViewById(R.id.tv_name);
                holder.time = (TextView) cv.findViewById(R.id.tv_time);
                holder.remainder = (TextView) cv.findViewById(R.id.tv_remainder);
                holder.price = (TextView) cv.findViewById(R.id.tv_price);
                holder.check = (ImageView) cv.findViewById(R.id.iv_check);
                holder.fanspriceview = cv.findViewById(R.id.v_fanprice);
                holder.coachnum = (TextView) cv.findViewById(R.id.tv_coachnum);
                holder.voucher = (TextView) cv.findViewById(R.id.tv_voucher);
                holder.lv_voucher = cv.findViewById(R.id.lv_voucher);
                holder.fanprice = (TextView) cv.findViewById(R.id.tv_fanprice);
                holder.bustype = (TextView) cv.findViewById(R.id.tv_bus_type);
                cv.setTag(holder);
            } else
                holder = (Holder) cv.getTag();
            int remainder = ch.getRemainderTicket();
            // Only special-price rows show the remainder line: a count when some are left, a
            // sold-out note at zero, and blank for a negative count.
            if (ch.isTejia()) {
                if (remainder > 0)
                    holder.remainder.setText(Html.fromHtml("仅剩" + PageHelp.addMainToText(Misc.toString(Integer.valueOf(remainder))) + "张"));
                else if (remainder == 0)
                    holder.remainder.setText(Html.fromHtml(PageHelp.addMainToText("已被抢光，下次早点来")));
                else
                    holder.remainder.setText("");
            }
            holder.remainder.setVisibility(ch.isTejia() ? View.VISIBLE : View.GONE);
            if (!Misc.isEmpty(ch.getBusType())) {
                holder.bustype.setText(ch.getBusType());
                holder.bustype.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the bus type's space in the row, unlike GONE.
                holder.bustype.setVisibility(View.INVISIBLE);
            }
            boolean showFansView = false;
            String sb = ch.getVoucherMsg();
            // A voucher message shows the voucher line and stores the text as the tag that
            // lsdialog reads on tap; the fans-price view is shown only together with it.
            if (!Misc.isEmpty(sb)) {
                showFansView = true;
                holder.voucher.setText(sb);
                holder.voucher.setVisibility(View.VISIBLE);
                holder.lv_voucher.setVisibility(View.VISIBLE);
                holder.lv_voucher.setTag(sb);
                holder.lv_voucher.setOnClickListener(lsdialog);
            } else {
                holder.voucher.setVisibility(View.GONE);
                holder.lv_voucher.setVisibility(View.GONE);
            }
            holder.fanspriceview.setVisibility(showFansView ? View.VISIBLE : View.GONE);
            // The row whose coach id equals the holder's coachId is the selected one. A sold-out
            // special-price selection hides the detail panel; otherwise the row becomes m_LastView
            // and the detail panel is refilled, which repeats on each redraw of that row.
            boolean ischeck = ch.getPersistenceId().getId().equals(m_Holder.coachId);
            if (ischeck) {
                if (ch.isTejia() && remainder == 0)
                    hideView(m_VShowDetail);
                else {
                    m_LastView = cv;
                    holder.check.setImageResource(R.drawable.bg_twocoach_check);
                    ch.markTimestamp();
                    updateDetail(ch);
                    showView(m_VShowDetail);
                }
            } else
                holder.check.setImageResource(R.drawable.bg_twocoach);
            // When the coach has a flow-departure text, it replaces the departure time and the
            // coach number is hidden.
            if (Misc.isEmpty(ch.getFlowDepart())) {
                holder.time.setText(PageHelp.formatShortTime(ch.getDepartTime()));
                String coachnumber = ch.getCoachNumber();
                holder.coachnum.setText(Misc.isEmpty(coachnumber) ? "" : "班次号：" + coachnumber);
                holder.coachnum.setVisibility(View.VISIBLE);
            } else {
                holder.time.setText(ch.getFlowDepart());
                holder.coachnum.setVisibility(View.GONE);
            }
            holder.name.setText(ch.getCoachTitle());
            holder.price.setText("￥" + PageHelp.formatFee(Double.valueOf(ch.getFullPrice())));
            // The fans-price text view is always hidden here.
            hideView(holder.fanprice);
            return cv;
        }

    }

    /**
     * Child views of one row, cached as the row's tag so recycled rows skip the lookups.
     */
    private class Holder {
        TextView name, time, coachnum, remainder, price, voucher, fanprice, bustype;
        ImageView check;
        View fanspriceview, lv_voucher;
    }

    /**
     * Records the coach as selected in the holder, so getView checks its row on later redraws, and
     * fills the detail panel. The can't-buy line is INVISIBLE when empty, so it keeps its space.
     */
    private void updateDetail(Coach ch) {
        m_Holder.coachId = ch.getPersistenceId().getId();
        showView(m_VShowDetail);
        String info = "";
        if (!ch.isCanBuy()) {
            info = "该班次不能购买";
        } else if (ch.getRemainderTicket() == 0) {
            info = "该班次已售罄";
        }
        if (!Misc.isEmpty(info))
            m_TvCanbuy.setText(info);
        m_TvCanbuy.setVisibility(Misc.isEmpty(info) ? View.INVISIBLE : View.VISIBLE);
        if (!Misc.isEmpty(ch.getRouteDesc())) {
            m_RouteDesc.setText(Html.fromHtml(ch.getRouteDesc()));
            m_RouteDesc.setVisibility(View.VISIBLE);
        }
        // The panel's tag holds the coach's route.
        m_VShowDetail.setTag(ch.getRoute());
        // The XQ button is hidden unless the coach has a XianQuan value. For a coach whose isFans
        // is set it is disabled with grey styling; otherwise the look captured in onCreate is
        // restored.
        m_BtnXQ.setVisibility(View.GONE);
        if (!Misc.isEmpty(ch.getXianQuan())) {
            m_BtnXQ.setVisibility(View.VISIBLE);
            if (ch.isFans()) {
                m_BtnXQ.setText("已是线粉");
                m_BtnXQ.setEnabled(false);
                m_BtnXQ.setBackgroundDrawable(m_Res.getDrawable(R.drawable.style_btn_button_enable));
                m_BtnXQ.setTextColor(m_Res.getColor(R.color.border_gray));
            } else {
                m_BtnXQ.setEnabled(true);
                m_BtnXQ.setBackgroundDrawable(m_XQBackground);
                m_BtnXQ.setTextColor(m_XQTextColor);
                m_BtnXQ.setText("成为线粉");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sold-out special-price coaches cannot be selected. Otherwise the previous row's check is
        // cleared, this row is checked, and updateDetail makes it the holder's coach.
        Coach ch = (Coach) ((Adapter) parent.getAdapter()).getItem(position);
        if (ch.isTejia() && ch.getRemainderTicket() == 0)
            showmsg("已被抢光，下次早点来");
        else {
            if (m_LastView != null) {
                ((ImageView) m_LastView.findViewById(R.id.iv_check)).setImageResource(R.drawable.bg_twocoach);
            }
            m_LastView = view;
            ((ImageView) m_LastView.findViewById(R.id.iv_check)).setImageResource(R.drawable.bg_twocoach_check);
            ch.markTimestamp();
            updateDetail(ch);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the XQ screen, started with request code 2, is handled: on RESULT_OK the login user
        // is updated and the coaches are reloaded.
        if (2 == requestCode && RESULT_OK == resultCode) {
            updateLoginUser();
            m_RefreshListView.performRefreshing();
        }
    }

    /************
     * 切换到推荐日期的班次
     ******************/
    public void selectedRecommend() {
        // Does nothing without loaded rows. Otherwise the holder's date moves to the recommended
        // one, the held-back rows are shown, the first row is selected if none is, and the header
        // shows the new date.
        if (m_Temlist == null || m_Temlist.size() == 0)
            return;
        m_Holder.csp.setDate(m_RecomondDate);
        m_RefreshListView.hideMsg();
        m_Adapter.setData(m_Temlist);
        if (m_Holder.coachId == null) {
            Coach ch = m_Temlist.get(0);
            ch.markTimestamp();
            m_Holder.coachId = ch.getPersistenceId().getId();
        }
        showView(m_VShowDetail);
        if (m_Cv != null) {
            // The calendar mark update and the backdrop hiding wait 550 ms, a little longer than
            // the 500 ms calendar slide set in showCalendar and hideCalendar.
            m_Cv.postDelayed(new Runnable() {

                @Override
                public void run() {
                    m_Cv.removeAllMarks();
                    m_Cv.addMarks(m_Holder.csp.getDate(), Color.parseColor("#54cfb6"), null);
                    m_Cv.show(getSupportFragmentManager(), new Date());
                    m_CalendarModal.setVisibility(View.GONE);
                }
            }, 550);
        }
        m_TvHeaderTitle.setText(CalendarView.format(m_Holder.csp.getDate()));
    }

    /**
     * Holder of the other leg of a round trip, read from "otherholder" only when isTwo is set. Its
     * csp date and coachId bound this leg's dates and departure times.
     */
    private OrderFillActivity.OrderHolder m_OtherHolder;

    RefreshListView m_RefreshListView;

    /**
     * Shows the voucher text that getView stored as the tag of the tapped view; an empty tag shows
     * nothing.
     */
    private View.OnClickListener lsdialog = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String info = Misc.toString(v.getTag());
            if (!Misc.isEmpty(info))
                showmsg(info);
        }
    };
}
