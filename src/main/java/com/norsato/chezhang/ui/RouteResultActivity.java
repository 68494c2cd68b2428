/*
 * Shows the coach routes between a start and a destination for one travel date, and lets the user
 * buy a one-way ticket or pick an outbound and then a return leg. onCreate reads the intent
 * extras. loadView starts a pull-to-refresh, whose onRefresh calls searchRoute. searchRoute either
 * runs processLoadRoute at once or first gets a location fix through FindLocation.
 * processLoadRoute searches on a worker thread, moving forward and, if needed, back over up to
 * m_SearchMax days, then posts either the rows or a suggested date to the UI thread. A tapped row
 * goes through buyChoose, which dials a booking phone, switches to return-leg selection or opens
 * the order form.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.CoachSearchParams;
import com.norsato.chezhang.traffic.CoachGroup;
import com.norsato.chezhang.traffic.RouteSearchParams;
import com.norsato.chezhang.traffic.TrafficService;
import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.CalendarView;
import com.norsato.ui.app.FindLocation;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.app.RefreshListView;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.GuideView;
import com.norsato.util.DateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for clicks, list items, calendar picks, pull-to-refresh,
 * location results and guide-layer taps. onClick tells its sources apart by comparing the clicked
 * view with the stored view fields.
 */
public class RouteResultActivity extends FragmentBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        CalendarView.OnDateClickListener, RefreshListView.PullToRefreshListener, FindLocation.LocationListener, GuideView.GuideListener {

    /**
     * Intent extra key for a boolean that turns on the timed QR-scan mode. gotoFillOrder passes
     * the same key and value on to the order screen.
     */
    public static final String FROM_QRSCAN = "qrscan";
    /**
     * Request code for the group screens opened from a route row. When one returns RESULT_OK,
     * onActivityResult reloads the user and searches again, so the row's group button shows the
     * new state.
     */
    public static final int REQUEST_ASKFORFANS = 2;

    /**
     * Shown by the guide when the QR-scan countdown ends, and again by gotoFillOrder if the user
     * tries to order after that.
     */
    public static final String TIME_OUT_MSG = "选择线路时间结束，请返回后重新扫描二维码！";
    /**
     * Request code for the phone dialer started by bookOrder. Its result only sets the flags that
     * onResume checks.
     */
    private final int REQUEST_DIAL = 1;
    /**
     * Dialog id that onResume passes to showDialog and that onCreateDialog turns into the "did you
     * book?" prompt.
     */
    private final int DIALOG_FILLORDER = 2;

    private ListView m_LvRoute;
    private RouteAdapter m_RouteAdapter;

    private ImageView m_IVDate;// 查看日历界面
    private CalendarView m_Cv;// 日历插件
    private GuideView m_Guide;

    /**
     * Date of the first leg. onCreate sets it to tomorrow when the intent has none, and a calendar
     * pick or an accepted suggestion can replace it.
     */
    private Date m_GoDate;
    /**
     * Return-leg date. It is null in one-way mode unless switch2TwoMode sets it.
     */
    private Date m_BackDate;
    /**
     * Date on which the last search found routes when the requested day had none.
     * onselectedRecommendRoute applies it when the user accepts the suggestion.
     */
    private Date m_RecomondDate;
    /**
     * The departure date requested for the current search, before any search moves to other days.
     */
    private Date m_NextDate;

    private View m_CalendarModal;
    private String m_Start;
    private String m_Dest;
    private String m_Carrier;

    /**
     * True in round-trip mode: the user picks an outbound route and then a return route.
     */
    private boolean m_IsTwo;
    /**
     * Set while a calendar show or hide animation runs, so taps during that time are ignored.
     */
    private boolean m_IsAni;
    /**
     * Set to false by onActivityResult after dialing, so the first onResume that follows skips the
     * record dialog.
     */
    boolean m_needShowRecord = true;
    /**
     * False while the list offers outbound routes. buyChoose sets it to true once the outbound
     * route is chosen, and the list then offers return routes.
     */
    private boolean m_IsFirstSelected;
    private boolean m_BackfromPhone;
    private boolean m_IsQrScan;
    private boolean m_NeedGuide;
    private boolean m_HasGroup;
    private boolean m_HasTwo;
    private boolean m_HasCoachBefore;
    /**
     * m_HasCoachBefore marks that the forward date search gave the result. m_HasCoachAfter marks
     * that the backward search, toward today, ran. The suggestion text is worded from these two
     * flags.
     */
    private boolean m_HasCoachAfter;

    private CoachGroup m_GoRoute;

    private CoachGroup m_BackRoute;
    /**
     * Countdown for QR-scan mode. guide creates it only once, so re-running guide does not restart
     * the minute.
     */
    private Timer m_Time;

    /**
     * Rows currently in the adapter. The list is kept empty while a suggested date waits for the
     * user to accept it.
     */
    private List<CoachGroup> m_GroupList;
    /**
     * Becomes false when either endpoint is a "my location" marker. searchRoute then asks for a
     * location fix before searching.
     */
    private boolean m_HasPoi = true;

    private TextView m_TVLocalPoi;

    private View m_Scroll;

    private View m_Tvshowrule;
    private View m_BtnRecommon;

    /**
     * Header card that shows the chosen outbound route in round-trip mode. Its edit button clears
     * that choice.
     */
    private RouteChooseView m_GoChooseView = new RouteChooseView();

    /**
     * Set when the QR-scan countdown runs out. From then on, row clicks and gotoFillOrder only
     * show a message.
     */
    private boolean m_HasTimeout;

    /**
     * Last accepted location fix, set by onfind and passed to getLocation when search parameters
     * are built.
     */
    private EarthPointExt m_Ep;

    /**
     * Search parameters reused by every search. The worker thread creates them on first use, and
     * the UI thread later reads and changes them.
     */
    private RouteSearchParams m_Rp;
    private TrafficService m_TrafficService;
    private final int m_DelayTime = 3000;

    private RefreshListView m_RefreshListView;

    private View m_VList;
    /**
     * Raw result of the last search. The worker thread writes it and the posted UI runnable reads
     * it. Null means the search failed and an empty list means no routes.
     */
    private List<CoachGroup> m_Temlist = Collections.emptyList();
    /**
     * Upper limit on the number of days the forward and backward date searches may try.
     */
    private int m_SearchMax = 15;// 搜索天数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The route search service must exist before any refresh runs, because performRefreshing
        // in loadView can lead straight into processLoadRoute.
        m_TrafficService = m_DataSource.getService(TrafficService.class);
        initTicketService();

        // Whether the help guide is turned on. guide and onGuide still run in QR-scan mode even
        // when it is off.
        m_NeedGuide = PageHelp.getToggleGuide(this);

        Intent intent = getIntent();
        m_Start = intent.getStringExtra("start");
        m_Dest = intent.getStringExtra("dest");
        m_GoDate = (Date) intent.getSerializableExtra("goDate");
        m_BackDate = (Date) intent.getSerializableExtra("backDate");
        m_Carrier = intent.getStringExtra("carrier");
        m_IsQrScan = intent.getBooleanExtra(FROM_QRSCAN, false);

        // A "my location" marker at either end means no fixed place is known yet. With m_HasPoi
        // false, searchRoute first asks for a location.
        if ((RouteActivity.MY_LOCATE_START.equals(m_Start)
                || RouteActivity.MY_LOCATE_ARRIVED.equals(m_Dest))) {
            m_HasPoi = false;
        }
        // If no date was passed, the search uses tomorrow. For example, opened on the 10th, the
        // first search is for the 11th.
        if (m_GoDate == null) {
            Calendar cd = Calendar.getInstance();
            cd.add(Calendar.DAY_OF_MONTH, 1);
            m_GoDate = cd.getTime();
        }
        // A return date in the intent turns on round-trip mode from the start.
        if (m_BackDate != null && m_BackDate != null) {
            m_IsTwo = true;
        }
        setContentView(R.layout.routeresult);
        m_Guide = (com.norsato.ui.myview.GuideView) findViewById(R.id.gv_guide);
        m_Guide.setOnGuideListener(this);
        // The guide stays hidden until a search result lets guide decide whether to show it.
        m_Guide.hide();
        m_VList = findViewById(R.id.v_list);
        m_RefreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
        m_RefreshListView.init();
        m_RefreshListView.showMsg("线路数据正在加载~\n请耐心等候！");
        // Pull-to-refresh calls back into onRefresh, which is the single entry point for every
        // search on this screen.
        m_RefreshListView.setOnRefreshListener(this, R.layout.routeresult);
        m_Res = getResources();

        // The outbound route card is bound before loadView, because loadView starts the first
        // refresh and a later buyChoose fills this card.
        m_GoChooseView.layout = findViewById(R.id.lv_goroute_edit);
        m_GoChooseView.title = (TextView) m_GoChooseView.layout.findViewById(R.id.tv_route_title);
        m_GoChooseView.depart = (TextView) m_GoChooseView.layout.findViewById(R.id.tv_route_depart);
        m_GoChooseView.edit = (TextView) m_GoChooseView.layout.findViewById(R.id.tv_route_edit);
        m_GoChooseView.edit.setOnClickListener(this);
        // Runs last because it starts the first search, and that search reads every field set
        // above.
        loadView();
    }

    /**
     * 展示引导层
     */
    @Override
    public void guide() {
        // Java groups the first two tests together, so the guide is hidden when the help guide is
        // off outside QR-scan mode. It is also hidden when the no-results view is showing or when
        // there are no rows.
        if (!m_NeedGuide && !m_IsQrScan || m_Scroll.getVisibility() == View.VISIBLE || m_GroupList == null || m_GroupList.isEmpty()) {
            m_Guide.hide();
            return;
        }
        m_Guide.hideButton();
        m_Guide.show();
        // In QR-scan mode the guide shows only the countdown: 60 seconds, updated every second by
        // Timer.onTick. No other hint is shown here.
        if (m_IsQrScan) {
            if (m_Time == null) {
                m_Time = new Timer(60 * 1000, 1000);
                m_Time.start();
            }
            return;
        }

        // Hints in order of priority: offer a round trip when one-way results include reverse
        // coaches, ask the user to pick a leg in round-trip mode, then suggest joining a group or
        // viewing the stations. Only the round-trip offer shows the guide's button.
        if (!m_IsTwo && m_HasTwo) {
            m_Guide.showGuideText("需要购买往返双程票吗？");
            m_Guide.showButtonText("购买双程");
        } else if (m_IsTwo) {
            if (!m_IsFirstSelected) { // 是去程
                m_Guide.showGuideText("请选择去程线路", 3000);
            } else {
                m_Guide.showGuideText("请选择返程线路", 3000);
            }
        } else if (!m_IsTwo) {
            // The group hint appears only when some row has a group the user is not yet a fan of,
            // and the user is logged out or has not joined one.
            if (m_HasGroup && (!hasLogin() || hasLogin() && !PageHelp.hadJoinedXQ(this))) {
                m_Guide.showGuideText("成为线粉即可享受线粉福利哦", 3000);
            } else if (!PageHelp.hadScanStations(this)) {
                m_Guide.showGuideText("点击上下车站可以看交通方案", 3000);
            }
        }
    }

    private void switch2TwoMode() {
        // Return defaults to the day after the outbound date. For example, an outbound date of the
        // 11th gives a return date of the 12th.
        m_BackDate = DateHelper.DateOper(m_GoDate, Calendar.DAY_OF_MONTH, 1);
        m_IsTwo = true;

        // Only the header is updated. The rows on screen stay the outbound results until the next
        // search.
        modifyHeader((m_IsTwo ? "去程" : "") + PageHelp.formatDate(m_GoDate));
    }

    private void loadView() {
        m_Res = getResources();

        m_Scroll = findViewById(R.id.scroll);
        m_Scroll.setVisibility(View.GONE);
        m_TVLocalPoi = (TextView) findViewById(R.id.btn_showlocalpoi);
        m_TVLocalPoi.setOnClickListener(this);

        m_Tvshowrule = (TextView) findViewById(R.id.tv_showrule);
        m_BtnRecommon = (TextView) findViewById(R.id.btn_recommon);

        // The header's right-hand image is also used as the calendar button, and onClick compares
        // clicks against m_IVDate.
        m_VtitleRight = m_IVDate = (ImageView) findViewById(R.id.v_headRight);
        m_IVDate.setImageDrawable(m_Res
                .getDrawable(R.drawable.style_btn_calendar));
        initHeader((m_IsTwo ? "去程" : "") + PageHelp.formatDate(m_GoDate), true);
        m_LvRoute = (ListView) findViewById(R.id.lv_route);

        View view = getLayoutInflater().inflate(R.layout.list_empty_foot, null);
        // The empty footer is added as not selectable, so tapping it never reaches onItemClick.
        m_LvRoute.addFooterView(view, null, false);

        m_CalendarModal = findViewById(R.id.calendarM);

        m_IVDate.setOnClickListener(this);
        m_CalendarModal.setOnClickListener(this);
        m_Tvshowrule.setOnClickListener(this);
        m_LvRoute.setOnItemClickListener(this);

        m_BtnRecommon.setOnClickListener(this);

        m_RouteAdapter = new RouteAdapter();
        m_LvRoute.setAdapter(m_RouteAdapter);

        // Clears any old rows and shows the list container, then starts the refresh that runs the
        // first search.
        hideScrollView();
        m_RefreshListView.performRefreshing();
    }

    private void showScrollView() {
        // Used when a search returns an empty list: the list container is swapped for the
        // no-results view, which has the links to the rules and to creating a route.
        hideView(m_VList);
        showView(m_Scroll);
    }

    private void hideScrollView() {
        hideView(m_Scroll);
        // Clears the adapter. setData(null) swaps in an empty list and notifies the view.
        m_RouteAdapter.setData(null);
        showView(m_VList);
    }

    @Override
    public void onClick(View v) {
        if (m_IVDate == v) {
            showCalendar();
        } else if (m_CalendarModal == v) {
            hideCalendar();
        } else if (m_Tvshowrule == v) {
            showRules();
        } else if (m_BtnRecommon == v) {
            recommonRoute();
        } else if (m_TVLocalPoi == v) {
            // When the start is the "my location" marker, an empty string is passed instead of the
            // marker text.
            Intent intent = new Intent(RouteResultActivity.this, StationInfoActivity.class);
            intent.putExtra("object",
                    m_Start.equals(RouteActivity.MY_LOCATE_START) ? "" : m_Start);
            startActivity(intent);
        } else if (m_GoChooseView.edit == v) {
            // Editing the outbound pick goes back to outbound selection. hide also puts the
            // outbound title back in the header, and a new search runs for the outbound leg.
            m_GoRoute = null;
            m_GoChooseView.hide();
            m_IsFirstSelected = false;
            m_RefreshListView.performRefreshing();
        } else if (v == m_RefreshListView.getMsgView()) {
            onselectedRecommendRoute();
        }
    }

    private void recommonRoute() {
        Intent intent = new Intent(this, RouteCreateActivity.class);
        startActivity(intent);
    }

    private void showRules() {
        Intent intent = new Intent(this, ActivityRulesActivity.class);
        startActivity(intent);
    }

    private void setMonttitle(boolean refresh) {
        // Only used in round-trip mode. It titles and marks the calendar for the leg now being
        // chosen: the return date in one color, the outbound date in another.
        if (m_IsTwo) {
            if (m_IsFirstSelected) { //回程视图
                m_Cv.setMonthTitlePre("返程日期", refresh);
                m_Cv.addMarks(m_BackDate, Color.parseColor("#54cfb6"), "返程");
            } else {
                m_Cv.addMarks(m_GoDate, Color.parseColor("#fa6648"), "去程");
                m_Cv.setMonthTitlePre("去程日期", refresh);
            }
        }
    }

    private void showCalendar() {
        // While an animation runs, taps are ignored. The fade-in listener clears m_IsAni when the
        // animation ends, so the calendar is usable again after that.
        if (!m_IsAni) {
            m_IsAni = true;
            // The calendar is looked up and marked only on first use. buyChoose sets m_Cv back to
            // null when it switches to the return leg, so the next opening rebuilds it with
            // return-leg marks.
            if (m_Cv == null) {
                m_Cv = (CalendarView) findViewById(R.id.calendarP);
                setMonttitle(false);
                if (!m_IsFirstSelected) {//去程视图
                    m_Cv.addMarks(m_GoDate, Color.parseColor("#54cfb6"), null);
                } else {
                    if (m_BackDate != null && m_IsFirstSelected) { // 返程视图
                        m_Cv.addMarks(m_BackDate, Color.parseColor("#54cfb6"), null);
                    }
                }
                // The calendar starts at today's date.
                m_Cv.show(getSupportFragmentManager(), new Date(), true);
                m_Cv.setOnDateClickListener(this);
            } else {
                setMonttitle(true);
            }
            m_CalendarModal.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            Animation anicv = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
            // The slide lasts 500 ms. onselectedRecommendRoute waits 550 ms before redrawing the
            // calendar so that it does not clash with this animation.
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
                    m_IsAni = false;
                }
            });
            m_Cv.startAnimation(anicv);
            m_CalendarModal.startAnimation(anim);
        }
    }

    private void hideCalendar() {
        // Uses the same m_IsAni guard as showCalendar. The modal becomes GONE only after the
        // fade-out ends, so it keeps catching taps during the animation.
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
                        m_CalendarModal.setVisibility(View.GONE);
                        m_IsAni = false;
                    }
                });
                m_Cv.startAnimation(anicv);
                m_CalendarModal.startAnimation(anim);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open calendar before it leaves the activity.
        if (m_CalendarModal.getVisibility() == View.VISIBLE) {
            hideCalendar();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Synchronized so that two quick taps cannot open two order screens at once. After a
     * successful login, onActivityResult calls this method again to carry on.
     */
    private synchronized void gotoFillOrder() {
        if (m_HasTimeout) {
            showmsg(TIME_OUT_MSG);
            return;
        }

        if (!hasLogin()) {
            goToLogin(REQUEST_LOGIN);
            return;
        } else {
            Intent intent = new Intent(this, OrderFillActivity.class);
            // The outbound parameters always come from m_GoRoute and m_GoDate. The carrier from
            // the intent is added only for a QR-scan purchase.
            CoachSearchParams goParams = new CoachSearchParams(m_GoRoute, m_GoDate);
            if (m_IsQrScan) {
                goParams.setCarrier(m_Carrier);
            }
            intent.putExtra(OrderFillActivity.GO_COACH_SERACH_PARAM, goParams);
            // In round-trip mode the return route and date go with the order. buyChoose sets
            // m_BackRoute just before it calls this method.
            if (m_IsTwo) {
                CoachSearchParams backParams = new CoachSearchParams(m_BackRoute, m_BackDate);
                intent.putExtra(OrderFillActivity.BACK_COACH_SERACH_PARAM, backParams);
            }
            intent.putExtra(FROM_QRSCAN, m_IsQrScan);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login carries on with the order the user had started.
        if (Activity.RESULT_OK == resultCode && REQUEST_LOGIN == requestCode) {
            updateLoginUser();
            gotoFillOrder();
        } else if (REQUEST_DIAL == requestCode) {
            m_BackfromPhone = true;
            m_needShowRecord = false;
        } else if (REQUEST_ASKFORFANS == requestCode && Activity.RESULT_OK == resultCode) { // 从绑定线圈回来后,线圈按钮消失
            updateLoginUser();
            m_RefreshListView.performRefreshing();
        }
    }

    /**
     * m_HasGroup becomes true if any non-null row has at least one group id and the user is not
     * yet a fan of it. It is false for a null list, an empty list or a list with no such row.
     */
    private void updateHasGroup(List<CoachGroup> list) {
        if (list != null) {
            for (CoachGroup c : list) {
                if (c != null && c.getGroupIds() != null
                        && c.getGroupIds().length > 0 && !c.isFans()) {
                    m_HasGroup = true;
                    return;
                }
            }
        }
        m_HasGroup = false;
    }

    private void processLoadRoute() {
        if (hasNoNet()) {
            showmsg("请查看是否开启了网络");
            return;
        }

        // The searches run on a new thread. Each view change is posted back through
        // m_LvRoute.post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                m_HasCoachBefore = false;
                m_HasCoachAfter = false;
                if (m_Rp == null) {
                    m_Rp = new RouteSearchParams();
                }
                m_Rp.setserPoisition(getLocation(m_Ep));
                m_Rp.setRoundTrip(m_IsTwo);
                m_Rp.setCarrier(m_Carrier);
                // For the return leg the endpoints are swapped and the return date is used. For
                // example, A to B on the 11th becomes B to A on the date in m_BackDate.
                m_Rp.setDepartDate(m_IsFirstSelected ? m_BackDate : m_GoDate);
                m_Rp.setStStation(m_IsFirstSelected ? m_Dest : m_Start);
                m_Rp.setEndStation(m_IsFirstSelected ? m_Start : m_Dest);

                // A "my location" marker at either end is replaced by the text getLocation builds
                // from the last fix.
                String poi = getLocation(m_Ep);
                if (m_Rp.getStStation().equals(RouteActivity.MY_LOCATE_START) ||
                        m_Rp.getStStation().equals(RouteActivity.MY_LOCATE_ARRIVED)) {
                    m_Rp.setStStation(poi);
                }
                if (m_Rp.getEndStation().equals(RouteActivity.MY_LOCATE_ARRIVED) ||
                        m_Rp.getEndStation().equals(RouteActivity.MY_LOCATE_START)) {
                    m_Rp.setEndStation(poi);
                }

                int count = 0;
                m_NextDate = m_Rp.getDepartDate();
                m_RecomondDate = m_NextDate;
                Calendar c = Calendar.getInstance();
                Date today = new Date();
                // Whole days from the requested date to now. The division by one day in
                // milliseconds rounds toward zero, so isbeforeday is true only when the date is at
                // least 24 hours in the past.
                int daycount = (int) ((today.getTime() - m_NextDate.getTime()) / 86400000);
                final boolean isbeforeday = daycount > 0;
                // The date of the other leg, used to keep both legs in order. It is the outbound
                // date while choosing the return leg, and otherwise the return date, which is null
                // in one-way mode and is not read then.
                Date otherDate = m_IsTwo && m_IsFirstSelected ? m_GoDate
                        : m_BackDate;
                // Forward search: tries the base date plus count days, for count 0 to m_SearchMax
                // - 1, and stops at the first non-empty result or at a null (failed) search. The
                // base is today if the requested date is in the past. For example, with routes
                // only on the 13th and a request for the 11th, it tries the 11th, 12th and 13th
                // and ends on the 13th.
                do {
                    m_HasCoachBefore = true;
                    if (isbeforeday) {
                        m_Rp.setDepartDate(today);
                        c.setTime(today);
                    } else {
                        c.setTime(m_NextDate);
                    }
                    c.add(Calendar.DAY_OF_MONTH, count);
                    m_Rp.setDepartDate(c.getTime());

                    // In round-trip mode, outbound days later than the return date and return days
                    // earlier than the outbound date are skipped without a search. The same day is
                    // allowed. Skipped days still count toward the limit.
                    if (m_IsTwo) {
                        boolean nosame = !DateHelper.isSameDate(m_Rp.getDepartDate(),
                                otherDate);
                        // 去程日期不能晚于返程日期
                        if (!m_IsFirstSelected
                                && m_Rp.getDepartDate().after(otherDate) && nosame
                                || m_IsFirstSelected
                                && m_Rp.getDepartDate().before(otherDate) && nosame) {
                            count++;
                            m_Temlist = Collections.emptyList();
                            continue;
                        }
                    }

                    m_Temlist = m_TrafficService.searchRoutes(m_Rp);
                    count++;
                } while (m_Temlist != null
                        && m_Temlist.isEmpty() && count < m_SearchMax);

                // Days from today to the requested date, capped at m_SearchMax. For example, a
                // request for the 20th made on the 10th gives 10.
                daycount = (int) ((m_NextDate.getTime() - today.getTime()) / 86400000);
                if (daycount > m_SearchMax) {
                    c.setTime(today);
                    c.add(Calendar.DAY_OF_MONTH, m_SearchMax);
                    daycount = m_SearchMax;
                }

                // Backward search: only when the forward search found nothing and the requested
                // date is at least one day ahead. It tries today plus daycount, then one day less
                // each time, down to tomorrow. For example, with a request for the 20th made on
                // the 10th, it tries the 20th, 19th and so on down to the 11th.
                if (m_Temlist != null && m_Temlist.isEmpty() && m_NextDate.after(today) && daycount > 0) {
                    m_HasCoachBefore = false;
                    m_HasCoachAfter = true;
                    // 判断今天和date以前是否有车
                    do {
                        c.setTime(today);
                        c.add(Calendar.DAY_OF_MONTH, daycount);
                        m_Rp.setDepartDate(c.getTime());
                        // In round-trip mode, a day that would put the legs in the wrong order is
                        // not searched. m_Temlist then keeps its empty value, and the loop moves
                        // to the day before.
                        if (!m_IsTwo
                                || (m_IsFirstSelected
                                || !m_Rp.getDepartDate().after(otherDate))
                                && (!m_IsFirstSelected
                                || !m_Rp.getDepartDate().before(otherDate))) {

                            m_Temlist = m_TrafficService.searchRoutes(m_Rp);
                        }
                        daycount--;

                    } while (m_Temlist != null && m_Temlist.isEmpty() && daycount > 0);

                }
                // If the activity is closing, the results are dropped rather than posted to views
                // that are going away.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                m_LvRoute.post(new Runnable() {

                    @Override
                    public void run() {
                        // The result counts as a suggestion when it holds routes but was found on
                        // a day other than the one requested.
                        boolean recomm = m_Temlist != null && !m_Temlist.isEmpty()
                                && !DateHelper.isSameDate(m_NextDate, m_Rp.getDepartDate());
                        m_RefreshListView.finishRefreshing();
                        m_RefreshListView.hideMsg();
                        if (m_Temlist != null) {
                            // For a suggestion the adapter gets an empty list. m_Temlist keeps the
                            // rows until onselectedRecommendRoute moves them into the adapter.
                            m_GroupList = Collections.emptyList();
                            if (!recomm) {
                                m_GroupList = m_Temlist;
                                updateHasGroup(m_GroupList);
                            }
                            // A non-empty result shows the list, even if only the suggestion
                            // message is visible. An empty result shows the no-results view.
                            if (m_Temlist.size() > 0) {
                                hideScrollView();
                                m_RouteAdapter.setData(m_GroupList);
                                checkHasTwoCoach(m_GroupList);
                                // The message view is reset for each result. Its click listener is
                                // set again below only when there is a suggestion.
                                m_RefreshListView.getMsgView()
                                        .setOnClickListener(null);
                                m_RefreshListView.getMsgView().setTextSize(
                                        recomm ? 14 : 13);
                                m_RefreshListView.getMsgView().setLineSpacing(
                                        recomm ? 2.0f : 1.0f, 1.0f);
                                m_RefreshListView.getMsgView().setHeight(
                                        m_RefreshListView.getHeight());
                                if (recomm) {
                                    m_RecomondDate = new Date(m_Rp
                                            .getDepartDate().getTime());
                                    m_RefreshListView.getMsgView().setTextSize(
                                            14);
                                    m_RefreshListView.getMsgView()
                                            .setOnClickListener(
                                                    RouteResultActivity.this);
                                    Calendar c = Calendar.getInstance();
                                    StringBuilder sb = new StringBuilder();
                                    c.setTime(m_Rp.getDepartDate());
                                    boolean notsameday = !DateHelper
                                            .isSameDate(m_NextDate, c.getTime());
                                    // After a forward search the text covers the days with no
                                    // routes: the requested date up to the day before the found
                                    // date. For example, a request for the 11th with routes found
                                    // on the 13th reads "11th to 12th". A find on the 12th shows
                                    // only the 11th.
                                    if (m_HasCoachBefore && notsameday) {
                                        c.add(Calendar.DAY_OF_MONTH, -1);
                                        sb.append(PageHelp
                                                .addMainToText(PageHelp.formatDate(m_NextDate)));
                                        if (!DateHelper.isSameDate(m_NextDate,
                                                c.getTime())) {
                                            sb.append("到"
                                                    + PageHelp
                                                    .addMainToText(PageHelp
                                                            .formatDate(c
                                                                    .getTime())));
                                        }
                                    } else if (m_HasCoachAfter && notsameday) {
                                        c.add(Calendar.DAY_OF_MONTH, 1);
                                        sb.append(PageHelp
                                                .addMainToText(PageHelp.formatDate(c
                                                        .getTime())));
                                        if (!DateHelper.isSameDate(m_NextDate,
                                                c.getTime())) {
                                            sb.append("到"
                                                    + PageHelp
                                                    .addMainToText(PageHelp
                                                            .formatDate(m_NextDate)));
                                        }
                                    } else {
                                        // m_Rp's date differs from m_NextDate whenever this branch
                                        // is reached. So this case is reached only when the search
                                        // flags match neither of the branches above.
                                        sb.append(PageHelp
                                                .addMainToText(PageHelp.formatDate(m_NextDate)));

                                    }

                                    sb.append("<br>没有可售的");
                                    if (m_IsFirstSelected) {
                                        sb.append("返程");
                                    } else if (m_IsTwo) {
                                        sb.append("去程");
                                    }
                                    sb.append("线路了，可以购买<br>");
                                    // Ends with the found date in color, followed by "and later"
                                    // or "and earlier" depending on the direction that found it.
                                    if (m_HasCoachBefore) {
                                        sb.append(
                                                        PageHelp.addColorToText(
                                                                PageHelp.formatDate(
                                                                        m_Rp.getDepartDate()),
                                                                "#54cfb6"))
                                                .append("及之后的线路");
                                    } else if (m_HasCoachAfter) {
                                        sb.append(
                                                        PageHelp.addColorToText(
                                                                PageHelp.formatDate(
                                                                        m_Rp.getDepartDate()),
                                                                "#54cfb6"))
                                                .append("及之前的线路");
                                    }

                                    m_RefreshListView
                                            .showMsg(Html
                                                    .fromHtml(sb
                                                            .toString()
                                                            + "，"
                                                            + PageHelp
                                                            .addMainToText("点击")
                                                            + "页面看看吧！<br><br><br>"));
                                    // The dialog cannot be dismissed by tapping outside or
                                    // pressing back, so the user must answer it.
                                    AlertDialog alert = getDialog();
                                    alert.setTitleText("温馨提示");
                                    alert.setPostiveText("去看看");
                                    alert.setNegativeText("不了");
                                    alert.setCanceledOnTouchOutside(false);
                                    alert.setCancelable(false);
                                    alert.setContentText(Html.fromHtml(sb
                                            .toString().replace("<br>", "")
                                            + "，是否购买？"));
                                    alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

                                        @Override
                                        public void onPositiveClick(
                                                View view, AlertDialog alertDialog) {
                                            onselectedRecommendRoute();
                                        }
                                    });
                                    // Declining puts the requested date back into m_Rp. The list
                                    // stays empty, and the message view can still be tapped to
                                    // accept later.
                                    alert.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {

                                        @Override
                                        public void onNegativeClick(View view,
                                                                    AlertDialog alertDialog) {
                                            m_Rp.setDepartDate(m_NextDate);
                                        }
                                    });
                                    alert.create_2().show();
                                }
                            } else {
                                showScrollView();
                            }
                            // After every successful load the guide decides again which hint to
                            // show, since the rows and flags may have changed.
                            guide();
                        } else {
                            m_RefreshListView.showMsg("数据加载失败~\n下拉重新加载一下吧！");
                            m_Guide.hide();
                        }
                    }
                });
            }
        }).start();
    }

    private void checkHasTwoCoach(List<CoachGroup> list) {
        // A round trip is offered only in one-way mode and only when CoachGroup.hasReverseCoaches
        // finds reverse coaches in the shown rows.
        if (!m_IsTwo && CoachGroup.hasReverseCoaches(list)) {
            m_HasTwo = true;
        } else {
            m_HasTwo = false;
        }
    }

    private void onselectedRecommendRoute() {
        // The suggested date becomes the search date, and the rows kept in m_Temlist are shown
        // without searching again.
        m_Rp.setDepartDate(m_RecomondDate);
        StringBuilder sb = new StringBuilder();
        m_GroupList = m_Temlist;
        updateHasGroup(m_GroupList);
        m_RefreshListView.hideMsg();
        m_RouteAdapter.setData(m_GroupList);

        // The suggestion replaces the date of the leg now being chosen. In round-trip mode the
        // header also gets an outbound or return prefix.
        if (!m_IsTwo) {
            m_GoDate = m_Rp.getDepartDate();
        } else {
            sb.append(m_IsFirstSelected ? "返程" : "去程");
            if (m_IsFirstSelected) {
                m_BackDate = m_Rp.getDepartDate();
            } else {
                m_GoDate = m_Rp.getDepartDate();
            }
        }
        sb.append(PageHelp.formatDate(m_Rp.getDepartDate()));
        m_TvHeaderTitle.setText(sb.toString());
        // Calendar marks are redrawn only if the calendar was already built. The 550 ms delay lets
        // its 500 ms slide animation finish first.
        if (m_Cv != null) {
            m_Cv.postDelayed(new Runnable() {

                @Override
                public void run() {
                    m_Cv.removeAllMarks();
                    if (!m_IsTwo) {
                        m_Cv.addMarks(m_GoDate, Color.parseColor("#fa6648"),
                                null);
                    } else {
                        m_Cv.addMarks(m_GoDate, Color.parseColor("#fa6648"),
                                "去程");
                        m_Cv.addMarks(m_BackDate, Color.parseColor("#54cfb6"),
                                "返程");
                    }
                    m_Cv.show(getSupportFragmentManager(), new Date());
                    m_CalendarModal.setVisibility(View.GONE);
                }
            }, 550L);
        }
        checkHasTwoCoach(m_GroupList);
        guide();
    }

    private void getpoi() {
        FindLocation find = new FindLocation(this);
        find.setLoactionListener(this);
        // Asks FindLocation for a fix. The result arrives in onfind, or in oncanceled if the
        // lookup is canceled.
        find.setAccuracy(5000);
        find.find();
    }

    private void searchRoute() {
        // m_HasPoi is false only while a "my location" endpoint has no accepted fix. onfind sets
        // it to true when it accepts coordinates.
        if (m_HasPoi) {
            processLoadRoute();
        } else {
            getpoi();
        }
    }

    @Override
    public void onCalendarClick(Date date, String formatdate, int curMoth,
                                LinearLayout calendar) {
        // The header first shows the tapped date. Further down it gets the leg prefix once the
        // date is accepted.
        m_TvHeaderTitle.setText(formatdate);
        m_Cv.removeAllMarks();
        m_Cv.addMarks(date, Color.parseColor("#54cfb6"), null);
        m_Cv.notifyChanged();

        // In round-trip mode the picked date must keep the legs in order: the return date not
        // before the outbound date, and the outbound date not after the return date. The same day
        // is allowed. A rejected date leaves the calendar open and changes nothing.
        if (m_IsTwo) {
            boolean nosame = !DateHelper.isSameDate(date, m_IsFirstSelected ? m_GoDate
                    : m_BackDate);
            if (m_IsFirstSelected) {
                if (date.before(m_GoDate) && nosame) {
                    showmsg("回程日期不能早于去程日期");
                    return;
                }
                m_BackDate = date;
            } else {
                if (date.after(m_BackDate) && nosame) {
                    showmsg("回程日期不能早于去程日期");
                    return;
                }
                m_GoDate = date;
            }
        } else {
            m_GoDate = date;
        }
        hideCalendar();
        // While no outbound route is chosen the header shows the outbound title. Once one is
        // chosen, it shows the return title in round-trip mode.
        if (m_GoRoute == null) {
            m_TvHeaderTitle.setText((m_IsTwo ? "去程" : "") + formatdate);
        } else {
            if (m_IsTwo) {
                m_TvHeaderTitle.setText("返程" + formatdate);
            }
        }
        // Old rows are cleared before the new search, so rows for the old date are never shown
        // under the new date.
        hideScrollView();
        m_RefreshListView.performRefreshing();
    }

    @Override
    public void onRefresh(ListView listview) {
        // Without a network connection the refresh spinner is stopped at once, because no search
        // will end it.
        if (hasNoNet()) {
            showmsg("请查看是否开启了网络");
            m_RefreshListView.finishRefreshing();
            return;
        }
        m_Guide.hide();
        searchRoute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // After the QR-scan countdown runs out, rows can no longer be chosen.
        if (m_HasTimeout) {
            showmsg("选择线路超时");
            return;
        }
        // The item is read through the parent's adapter, which the ListView wraps around
        // RouteAdapter because of the footer. Positions therefore line up with the wrapped rows.
        CoachGroup coachGroup = (CoachGroup) parent.getAdapter().getItem(pos);
        buyChoose(coachGroup);
    }

    public void buyChoose(CoachGroup coachGroup) {
        // One-way picks and the go leg of a round trip set m_GoRoute; a pick for the return leg
        // leaves it. On either leg, routes that cannot be bought online stop here: SALE_TYPE_NONE
        // does nothing, and book/reserve routes open the dialer instead of an order.
        if (m_GoRoute == null || !m_IsFirstSelected) {
            m_GoRoute = coachGroup;
        }
        if (coachGroup.isType(CoachGroup.SALE_TYPE_NONE)) { // 不可购
            return;
        }
        if (coachGroup.isType(CoachGroup.SALE_TYPE_BOOK)) { // 可预订
            bookOrder(coachGroup);
            return;
        }

        if (coachGroup.isType(CoachGroup.SALE_TYPE_RESERVE)) { // 可预约
            if (coachGroup.getBookPhones() != null
                    && coachGroup.getBookPhones().length > 0) {
                bookOrder(coachGroup);
            }
            return;
        }
        // 购买双程票
        if (m_IsTwo && m_GoRoute != null) {
            m_GoChooseView.flushview(m_GoRoute);
            m_GoChooseView.show();
            if (!m_IsFirstSelected) {
                m_IsFirstSelected = true;
                m_Cv = null;
                m_RouteAdapter.setData(null);
                m_RefreshListView.performRefreshing();
                m_TvHeaderTitle.setText("返程" + PageHelp.formatDate(m_BackDate));
                return;
            } else {
                m_BackRoute = coachGroup;
            }
        }
        gotoFillOrder();
    }

    private void bookOrder(CoachGroup cg) {
        // Only the first booking phone number is used. ACTION_DIAL opens the dialer with the
        // number filled in but does not place the call.
        if (cg.getBookPhones() != null && cg.getBookPhones().length > 0) {
            String reservePhone = cg.getBookPhones()[0];
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + reservePhone));
            startActivityForResult(intent, REQUEST_DIAL);
        } else {
            showmsg("糟糕，订票电话丢失了！");

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The record prompt uses m_GoRoute's subject. buyChoose set m_GoRoute before bookOrder
        // started the dialer.
        if (id == DIALOG_FILLORDER) {
            AlertDialog confirmDialog = new AlertDialog(this);
            confirmDialog.setContentText("您订票成功了吗？\n是否需要记录一下呢？");
            confirmDialog.setPostiveText("记录");
            confirmDialog.setNegativeText("不了");
            confirmDialog.setCancelable(false);
            confirmDialog
                    .setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

                        @Override
                        public void onPositiveClick(View view,
                                                    AlertDialog alertDialog) {
                            Intent intent = new Intent(
                                    RouteResultActivity.this,
                                    RecordOrderActivity.class);
                            intent.putExtra("route", m_GoRoute
                                    .getSubject());
                            startActivity(intent);
                        }
                    });
            dialog = confirmDialog.create_2();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void goDetail(final CoachGroup route) {
        Intent intent = new Intent(RouteResultActivity.this, CoachRoutesActivity.class);
        // Route ids are passed only if the group has any. The station ids come from the chosen
        // row, and the raw start and end texts come from the current search parameters.
        String[] ids = route.getRouteIds();
        if (ids != null) {
            ArrayList<String> rids = new ArrayList<String>(ids.length);
            rids.addAll(Arrays.asList(ids));
            intent.putStringArrayListExtra("route_ids", rids);
        }
        route.getStStation().markTimestamp();
        intent.putExtra("start_id", route.getStStation().getPersistenceId().getId());
        intent.putExtra("sGetOn", m_Rp.getStStation());
        route.getEdStation().markTimestamp();
        intent.putExtra("dest_id", route.getEdStation().getPersistenceId().getId());
        intent.putExtra("dGetOff", m_Rp.getEndStation());
        startActivity(intent);
    }

    /**
     * Chooses between two row layouts by sale type. Each layout keeps its own holder type as the
     * row's tag.
     */
    private class RouteAdapter extends BaseAdapter {
        List<CoachGroup> list = Collections.emptyList();
        LayoutInflater inflater = getLayoutInflater();
        /**
         * One shared listener for the voucher text. It shows the text stored in the view's tag as
         * a message, and does nothing if that text is empty.
         */
        private View.OnClickListener lsdialog = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String info = Misc.toString(v.getTag());
                if (!Misc.isEmpty(info)) {
                    showmsg(info);
                }
            }
        };

        /**
         * Non-null data replaces the list and triggers a redraw. Null empties the list and
         * redraws, and does so only if it is not already empty.
         */
        public void setData(List<CoachGroup> list) {
            if (list != null) {
                this.list = list;
                notifyDataSetChanged();
            } else if (!this.list.isEmpty()) {
                this.list = Collections.emptyList();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows have no stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            CoachGroup group = list.get(position);
            View view = null;
            // Routes that can be bought online or ordered get the buy layout. Every other sale
            // type gets the phone-booking layout.
            if (group.isType(CoachGroup.SALE_TYPE_ONLINE)
                    || group.isType(CoachGroup.SALE_TYPE_ORDER)) { // 可购买
                view = getCanBuyRouteView(convertView, group);
            } else { // 不可购买
                view = getCanBookRouteView(convertView, group);
            }
            return view;
        }

        private View getCanBuyRouteView(View convertView, final CoachGroup route) {
            RouteViewHolder holder;
            // A recycled row whose tag is a RouteViewHolder is reused. A row that carries a
            // BookRouteViewHolder is replaced by a new inflation of this layout.
            if (convertView != null
                    && (convertView == null || convertView.getTag() == null || convertView
                    .getTag() instanceof RouteViewHolder)) {
                holder = (RouteViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(
                        R.layout.route_group_child_item_normal, null);
                holder = new RouteViewHolder();
                holder.routename = (TextView) convertView
                        .findViewById(R.id.tv_route_name);
                holder.schedule = (TextView) convertView
                        .findViewById(R.id.tv_schedule);
                holder.reputation = (TextView) convertView
                        .findViewById(R.id.tv_reputation);
                holder.orinalFee = (TextView) convertView
                        .findViewById(R.id.tv_nomal_price);
                holder.saleCount = (TextView) convertView
                        .findViewById(R.id.tv_sale_num);
                holder.fans_layout = (LinearLayout) convertView.findViewById(R.id.lo_fans);
                holder.fansFee = (TextView) convertView
                        .findViewById(R.id.tv_fans_price);
                holder.fansReputation = (TextView) convertView
                        .findViewById(R.id.tv_fans_reputation);
                holder.lv_voucher = convertView.findViewById(R.id.lv_voucher);
                holder.buy_layout = (LinearLayout) convertView.findViewById(R.id.lo_buy);
                holder.detail_layout = (LinearLayout) convertView.findViewById(R.id.lo_detail);
                holder.group_layout = (LinearLayout) convertView.findViewById(R.id.lo_group);
                // The group button's original background is kept, so a recycled row can get it
                // back after a fan row set it to null.
                holder.groupBg = holder.group_layout.getBackground();
                convertView.setTag(holder);
            }
            holder.routename.setText(route.getSubject());
            holder.schedule.setText(route.getSchudle());
            // The price shown is the full price, then the minimum price, then the maximum price,
            // whichever is first not negative. It is hidden if all three are negative. For
            // example, a full price of -1 and a minimum of 45 shows 45.
            double p = route.getFullPrice();
            if (p < 0) {
                p = route.getMinPrice();
            }
            if (p < 0) {
                p = route.getMaxPrice();
            }
            holder.orinalFee
                    .setText("￥" + PageHelp.formatFee(p));
            holder.orinalFee.setVisibility(p < 0 ? View.GONE : View.VISIBLE);
            if (!Misc.isEmpty(route.getReputation())) {
                holder.reputation.setText(route.getReputation());
            }
            holder.reputation.setVisibility(Misc.isEmpty(route.getReputation()) ? View.GONE
                    : View.VISIBLE);
            // A voucher message shows the fan section with a tappable text. Without one, that
            // section is hidden, so a recycled row cannot keep an old voucher.
            if (!Misc.isEmpty(route.getVoucherMsg())) {
                holder.fansReputation.setText(route.getVoucherMsg());
                holder.fansReputation.setTag(route.getVoucherMsg());
                holder.fansReputation.setOnClickListener(lsdialog);
                showView(holder.fans_layout, holder.fansReputation, holder.lv_voucher);
            } else {
                hideView(holder.fansReputation, holder.lv_voucher, holder.fans_layout);
            }
            // The sold count is shown only when it is greater than zero.
            if (route.getSaleAmount() > 0) {
                holder.saleCount.setText("已有" + route.getSaleAmount() + "人购票");
            }
            holder.saleCount
                    .setVisibility(route.getSaleAmount() > 0 ? View.VISIBLE
                            : View.GONE);
            final CoachGroup cg = route;
            holder.buy_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    buyChoose(cg);
                }
            });
            showView(holder.buy_layout, holder.detail_layout);

            holder.detail_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goDetail(cg);
                }
            });

            // 线粉
            View vSpilt = convertView.findViewById(R.id.tv_spitl_group);
            // The group button has three states: already a fan (disabled, no background), no
            // groups (hidden along with its divider), or "become a fan" (enabled, original
            // background restored).
            if (route.isFans()) {
                holder.group_layout.setVisibility(View.VISIBLE);
                holder.group_layout.setEnabled(false);
                holder.group_layout.setBackgroundDrawable(null);
                TextView tv = (TextView) holder.group_layout.findViewById(R.id.tv_be_fans);
                tv.setText("已是线粉");
            } else if (route.getGroupIds() == null || route.getGroupIds().length <= 0) {
                holder.group_layout.setVisibility(View.GONE);
                vSpilt.setVisibility(View.GONE);
            } else {
                holder.group_layout.setVisibility(View.VISIBLE);
                vSpilt.setVisibility(View.VISIBLE);
                holder.group_layout.setEnabled(true);
                holder.group_layout.setBackgroundDrawable(holder.groupBg);
                ((TextView) holder.group_layout.findViewById(R.id.tv_be_fans)).setText("成为线粉");
                final String[] groupIds = route.getGroupIds();
                // A single group opens that group's screen directly. Several groups open a
                // chooser. Both are started for REQUEST_ASKFORFANS, so a RESULT_OK return
                // refreshes the list.
                if (1 == route.getGroupIds().length) {
                    holder.group_layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(RouteResultActivity.this,
                                    XianquanActivity.class);
                            intent.putExtra("object",
                                    groupIds[0]);
                            intent.putExtra("loadNeeded", true);
                            intent.putExtra("ask_att", true);
                            startActivityForResult(intent, REQUEST_ASKFORFANS);
                        }
                    });
                } else {
                    holder.group_layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(RouteResultActivity.this,
                                    XianQuanChooseActivity.class);
                            ArrayList<String> ids = new ArrayList<String>(
                                    groupIds.length);
                            ids.addAll(Arrays.asList(groupIds));
                            intent.putStringArrayListExtra(
                                    "xianquan_ids", ids);
                            startActivityForResult(intent,
                                    REQUEST_ASKFORFANS);
                        }
                    });
                }
            }

            // The fan price view is hidden on every row of this layout.
            hideView(holder.fansFee);
            return convertView;
        }

        private View getCanBookRouteView(View convertView, final CoachGroup route) {
            BookRouteViewHolder holder;
            // Same reuse rule as the buy layout, but checked against BookRouteViewHolder.
            if (convertView != null
                    && (convertView == null || convertView.getTag() == null || convertView
                    .getTag() instanceof BookRouteViewHolder)) {
                holder = (BookRouteViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(
                        R.layout.route_group_child_item_book, null);
                holder = new BookRouteViewHolder();
                holder.routename = (TextView) convertView
                        .findViewById(R.id.tv_route_name);
                holder.schedule = (TextView) convertView
                        .findViewById(R.id.tv_schedule);
                holder.referFee = (TextView) convertView
                        .findViewById(R.id.tv_price);

                holder.detail_layout = (LinearLayout) convertView.findViewById(R.id.lo_detail);

                holder.buy_layout = (LinearLayout) convertView.findViewById(R.id.lo_buy);
                holder.group_layout = (LinearLayout) convertView.findViewById(R.id.lo_group);

                holder.tbookticket = (TextView) convertView.findViewById(R.id.tv_bookticket);
                convertView.setTag(holder);
            }
            holder.tbookticket.setText("电话预订");
            holder.routename.setText(route.getSubject());
            // Book and reserve routes get a suffix saying they can be booked by phone. Other sale
            // types show the plain schedule.
            holder.schedule.setText(route.getSchudle()
                    + (route.isType(CoachGroup.SALE_TYPE_RESERVE)
                    || route.isType(CoachGroup.SALE_TYPE_BOOK) ? "(可电话预订)"
                    : ""));

            StringBuilder sb = new StringBuilder();
            // Shows a range when both prices are positive and differ, for example a minimum of 30
            // and a maximum of 45 gives "￥30~￥45". Otherwise it shows whichever price is positive,
            // and hides the view if neither is.
            if (route.getMaxPrice() > 0 && route.getMinPrice() > 0
                    && route.getMaxPrice() > route.getMinPrice()) {
                sb.append("￥"
                        + PageHelp.formatFee(route.getMinPrice()) + "~￥"
                        + PageHelp.formatFee(route.getMaxPrice()));
            } else if (route.getMaxPrice() > 0) {
                sb.append("￥"
                        + PageHelp.formatFee(route.getMaxPrice()));
            } else if (route.getMinPrice() > 0) {
                sb.append("￥"
                        + PageHelp.formatFee(route.getMinPrice()));
            }
            holder.referFee.setText(sb.toString());
            holder.referFee
                    .setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
            sb.setLength(0);

            final CoachGroup cg = route;
            holder.buy_layout.setVisibility(View.VISIBLE);
            holder.buy_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    buyChoose(cg);
                }
            });
            holder.detail_layout.setVisibility(View.VISIBLE);
            holder.detail_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goDetail(cg);
                }
            });

            // The buy area is hidden again right after its listener is set. It is shown only for
            // book or reserve routes that have at least one phone number, because buyChoose does
            // nothing without one.
            holder.buy_layout.setVisibility(View.GONE);
            if (route.isType(CoachGroup.SALE_TYPE_BOOK)
                    || route.isType(CoachGroup.SALE_TYPE_RESERVE)) { // 可预订
                if (route.getBookPhones() != null
                        && route.getBookPhones().length > 0) {
                    holder.buy_layout.setVisibility(View.VISIBLE);
                }
            }

            View vSpilt = convertView.findViewById(R.id.tv_spitl_group);
            TextView tv = (TextView) holder.group_layout.findViewById(R.id.tv_be_fans);
            // The label is reset on every bind, so a recycled fan row cannot keep its "already a
            // fan" text.
            tv.setText("成为线粉");
            if (route.isFans()) {
                holder.group_layout.setVisibility(View.VISIBLE);
                holder.group_layout.setEnabled(false);
                holder.group_layout.setBackgroundDrawable(null);
                tv.setText("已是线粉");
            } else if (route.getGroupIds() == null || route.getGroupIds().length <= 0) {
                holder.group_layout.setVisibility(View.GONE);
                vSpilt.setVisibility(View.GONE);
            } else {
                holder.group_layout.setVisibility(View.VISIBLE);
                vSpilt.setVisibility(View.VISIBLE);
                final String[] groupIds = route.getGroupIds();
                if (1 == route.getGroupIds().length) {
                    holder.group_layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(RouteResultActivity.this,
                                    XianquanActivity.class);
                            intent.putExtra("object",
                                    groupIds[0]);
                            intent.putExtra("loadNeeded", true);
                            intent.putExtra("ask_att", true);
                            startActivityForResult(intent,
                                    REQUEST_ASKFORFANS);
                        }
                    });
                } else {
                    // Unlike the buy layout, the multi-group chooser here is started with
                    // startActivity, so its return does not trigger a refresh.
                    holder.group_layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(RouteResultActivity.this,
                                    XianQuanChooseActivity.class);
                            ArrayList<String> ids = new ArrayList<String>(
                                    groupIds.length);
                            ids.addAll(Arrays.asList(groupIds));
                            intent.putStringArrayListExtra(
                                    "xianquan_ids", ids);
                            startActivity(intent);
                        }
                    });
                }
            }

            return convertView;
        }

        private class RouteViewHolder {
            TextView routename;
            TextView schedule;
            TextView fansFee;
            TextView orinalFee;
            TextView saleCount;
            TextView reputation;
            TextView fansReputation;

            LinearLayout detail_layout;
            LinearLayout group_layout;
            LinearLayout buy_layout;
            LinearLayout fans_layout;

            View lv_voucher;
            Drawable groupBg;
        }

        private class BookRouteViewHolder {
            TextView routename;
            TextView schedule;
            TextView referFee;

            TextView tbookticket;

            LinearLayout detail_layout;
            LinearLayout group_layout;
            LinearLayout buy_layout;
        }
    }

    /**
     * Header card for the chosen outbound route, bound in onCreate and filled by buyChoose.
     */
    public class RouteChooseView {
        View layout;
        TextView title;
        TextView depart;
        TextView edit;

        public void show() {
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        }

        public void hide() {
            // Hiding the card also puts the outbound title and date back in the header, since the
            // edit button sends the user back to outbound selection.
            m_TvHeaderTitle.setText("去程" + PageHelp.formatDate(m_GoDate));
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }

        public void flushview(CoachGroup cg) {
            title.setText(cg.getSubject());
            depart.setText(cg.getSchudle());
        }
    }

    private class Timer extends CountDownTimer {

        public Timer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Nothing is done if the activity is closing. Otherwise the timeout flag blocks
            // further picks and orders, and the guide shows the timeout message.
            if (isFinishing() || isDestroyed() || m_Guide == null) {
                return;
            }
            m_HasTimeout = true;
            m_Guide.showGuideText(TIME_OUT_MSG);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The countdown stops itself once the activity is closing, so it does not keep
            // updating views that are going away.
            if (isFinishing() || isDestroyed() || m_Guide == null) {
                m_Time.cancel();
                return;
            }
            String text = PageHelp.formatSecond2Minute(millisUntilFinished);
            // Shows the time left as formatted by formatSecond2Minute, inside the "choose within"
            // hint.
            m_Guide.showGuideText(Html.fromHtml("请在" + PageHelp.addMainToText(text) + "内选择线路"),
                    false);
        }
    }

    @Override
    public void oncanceled() {
        // A canceled lookup calls searchRoute again. While m_HasPoi is still false, that starts
        // another location lookup.
        searchRoute();
    }

    @Override
    public void onfind(MyLocation location) {
        if (location == null) {
            showmsg(R.string.locationfail);
        } else {
            // A fix is accepted only when both longitude and latitude are positive. Otherwise
            // m_HasPoi stays false and m_Ep keeps its earlier value, which may be null.
            if (location.lon > 0 && location.lat > 0) {
                m_HasPoi = true;
                m_Ep = EarthPointExt.valueOf(location.lon, location.lat,
                        (int) location.accuracy);
            }
        }
        // The search runs whether or not a fix was accepted. getLocation then works from whatever
        // m_Ep holds.
        processLoadRoute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After returning from the dialer, the first resume only re-arms m_needShowRecord. The
        // next resume clears m_BackfromPhone and shows the record dialog once.
        if (m_BackfromPhone) {
            if (m_needShowRecord) {
                m_BackfromPhone = false;
                showDialog(DIALOG_FILLORDER);
            } else {
                m_needShowRecord = true;
            }
        }
    }

    @Override
    public void onGuide(View view, GuideView guideView) {
        if (!m_NeedGuide && !m_IsQrScan) {
            return;
        }

        // The guide's button is shown only for the round-trip offer, so a tap on it switches to
        // round-trip mode and the guide updates.
        if (guideView.isButtonArea(view)) {
            switch2TwoMode();
            guide();
        } else {
            // A tap elsewhere opens help text in the same priority order that guide uses for its
            // hints.
            if (m_IsQrScan) {
                showHelper("本次扫码购票需要在限定时间内选择线路。");
            } else if (!m_IsTwo && m_HasTwo || m_IsTwo) {
                showHelper("假如当前线路支持购买往返双程车票，小圈就会对你进行提示。你可以点击提示中的“购买双程”按钮，然后先选择去程线路，再选择返程线路。");
            } else if (!m_IsTwo) {
                if (m_HasGroup && (!hasLogin() || hasLogin() && !PageHelp.hadJoinedXQ(this))) {
                    showHelper("点击搜索结果中的【成为线粉】按钮，进入线圈页面并成为线粉，购票时即可享受优惠。");
                } else if (!PageHelp.hadScanStations(this)) {
                    showHelper("线圈客户端的线路查询功能，支持点对点的线路搜索。除了客运站之外，你还可以选择当前位置或输入其他普通地物点（例如酒店）作为出发地或目的地，系统会为你匹配合适的搜索结果供你选择。点击搜索结果中的上下车站按钮，即可查看从出发地到目的地的完整交通方案。");
                } else {// 浏览过上下车站信息后的指南
                    showHelper(HelperActivity.XIAOQUAN_HELP);
                }
            } else {
                showHelper(HelperActivity.XIAOQUAN_HELP);
            }
        }
    }

    /**
     * Opens HelperActivity with the given text as the "object" extra.
     */
    private void showHelper(String content) {
        startActivity(new Intent(this, HelperActivity.class)
                .putExtra("object", content));
    }

}
