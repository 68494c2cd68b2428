/*
 * Shows the coach search results for one SearchParam received by intent, and lets the user page
 * through them, filter them, change the date on a calendar and pick a coach to book. onCreate and
 * loadView wire the views and start a pull-to-refresh, whose onRefresh resets pageNo and calls
 * searchRoute; searchRoute either queries directly or first waits for a location fix.
 * processLoadCoach runs the ticket-service queries on a worker thread and posts one runnable that
 * fills CoachAdapter, the footer, the recommendation header and the guide. The fields coachList,
 * rcoachList, recommendDate and pageNo are shared between that thread, the scroll and footer
 * paging, the calendar and the filter result. A picked coach leads to a phone dial, the order
 * form, or the login screen first, and coming back from a dial later raises a prompt to record the
 * trip.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsato.gis.EarthPointExt;
import com.norsato.location.MyLocation;
import com.norsato.chezhang.R;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.SearchParam;
import com.norsato.chezhang.ui.model.FilterParams;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.app.CalendarView;
import com.norsato.ui.app.LocationFinder;
import com.norsato.ui.app.RefreshListView;
import com.norsato.ui.myview.ConfirmDialog;
import com.norsato.ui.myview.GuideView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CoachResultActivity extends FragmentBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, CalendarView.OnDateClickListener,
        RefreshListView.PullToRefreshListener, LocationFinder.LocationFinderListener, GuideView.GuideListener {

    /**
     * Set only by onfind when the fix has positive latitude and longitude; built from longitude
     * first, then latitude, with the accuracy truncated to int.
     */
    EarthPointExt location;
    FilterParams filterParams;
    RefreshListView refreshListView;
    ListView listView;
    View recommendHeader; // 推荐路线
    /**
     * Holds the latest page returned by processLoadCoach, or the recommended list after
     * onselectedRecommendRoute; its size is compared with pageSize to decide whether another page
     * may exist.
     */
    List coachList; // 班次
    SearchParam searchParam;
    Coach selectedCoach;
    /**
     * When true, guide shows a 60-second countdown and onGuide opens the time-limit help even if
     * help is switched off.
     */
    boolean fromQrScan; // 是否来自二维码扫描过来的
    private boolean filterTipShown;// 是否已经显示过筛选提示
    /**
     * Starts at 1; onRefresh and onselectedRecommendRoute reset it, while the footer button and
     * scrolling to the bottom raise it by one. CoachAdapter.setData reads it to choose between
     * replacing and appending rows.
     */
    int pageNo=1;//搜索页码
    View footerView; // 底部栏
    TextView footerText;
    ProgressBar footerProgress;
    View footerButton; // 底部按钮
    /**
     * Filled only when page 1 comes back empty with no filter set; otherwise it keeps its earlier
     * value.
     */
    List rcoachList= Collections.emptyList();//推荐班次列表
    private boolean isPastTrip;
    private ImageView headRightImage;//右侧筛选按钮

    private TextView localPoiButton;//当前位置按钮
    private View rulesButton;//查看规则按钮
    private View recommendButton;//推荐班次
    GuideView guideView;//新手引导
    private GuideCountdownTimer guideTimer;//扫码选线倒计时
    private View scrollContainer;
    private View listContainer;//列表容器
    TextView filterNoDataText;//筛选后没有班次数据
    private View filterTipView;//筛选提示
    private CheckBox filterTipCheck;//不再提醒按钮
    private Button filterTipButton;//关闭筛选提示按钮
    View calendarContainer;//日历背景
    boolean calendarAnimating;//日历动画播放中
    CalendarView calendarView;//日历控件
    /**
     * A page of exactly this many coaches shows the load-more footer; fewer shows the end-of-list
     * text.
     */
    int pageSize = 30;//每页显示的条数
    /**
     * Raised before a next-page load and lowered in the UI step of processLoadCoach, so the scroll
     * listener does not start a second load while one is running.
     */
    boolean loadingFlag = false;
    /**
     * Turns false in onCreate when the start or end is the current-location marker, and true again
     * once onfind gets a positive fix; from then on searchRoute queries directly.
     */
    private boolean useRouteSearch = true;//是否使用路线搜索 true为路线，否则按照定位搜索

    boolean isCloseFilter;
    private final int guideDelayMs = 3000;
    private boolean helpEnabled;

    /**
     * Set, with skipNextResume cleared, in onActivityResult for request code 1; onResume lets one
     * resume pass, then shows dialog 2 on the next and clears this flag.
     */
    private boolean recordPromptPending;
    boolean skipNextResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coach_result);
        initTicketService();
        helpEnabled = PageHelp.getToggleGuide(this);
        Intent intent = getIntent();
        // A missing extra ends the activity right away, so the rest of the code works with
        // searchParam set.
        searchParam = (SearchParam) intent.getSerializableExtra("go_coach_serach_param");
        if (searchParam == null) {
            showmsg("搜索参数有误");
            finish();
            return;
        }
        fromQrScan = intent.getBooleanExtra("qrscan", false);

        // Either end being the current-location marker defers the search until LocationFinder
        // reports back; see getpoi and onfind.
        if (RouteActivity.MY_LOCATE_START.equals(searchParam.getStartName()) || RouteActivity.MY_LOCATE_ARRIVED.equals(searchParam.getEndName())) {
            useRouteSearch = false;
        }

        // 未指定日期时默认搜索明天
        if (searchParam.getDate() == null) {
            Calendar calen = Calendar.getInstance();
            calen.add(Calendar.DAY_OF_MONTH, 1);
            searchParam.setDate(calen.getTime());
        }
        guideView = (GuideView) findViewById(R.id.gv_guide);
        guideView.setOnGuideListener(this);
        // The guide stays hidden until guide() finds a result list on screen that is not an empty
        // first page.
        guideView.hide();
        listContainer = findViewById(R.id.v_list);
        refreshListView = (RefreshListView) findViewById(R.id.refreshable_view);
        refreshListView.init();
        // This loading text is removed by hideMsg in the UI step of processLoadCoach or in
        // onselectedRecommendRoute.
        refreshListView.showMsg("班次数据正在加载~\n请耐心等候");
        refreshListView.setOnRefreshListener(this, R.layout.routeresult);
        m_Res = getResources();
        // An empty filter lets every coach through and lets an empty first page fall back to the
        // recommended coaches.
        filterParams = new FilterParams();
        // Runs after the date default above, because loadView formats the header title from
        // searchParam's date.
        loadView();
    }

    /**
     * 初始化UI
     *
     */
    private void loadView() {
        scrollContainer = findViewById(R.id.scroll);
        scrollContainer.setVisibility(View.GONE);
        localPoiButton = (TextView) findViewById(R.id.btn_showlocalpoi);
        localPoiButton.setOnClickListener(this);
        rulesButton = (TextView) findViewById(R.id.tv_showrule);
        recommendButton = (TextView) findViewById(R.id.btn_recommon);
        m_VtitleRight = headRightImage = (ImageView) findViewById(R.id.v_headRight);
        headRightImage.setImageDrawable(m_Res.getDrawable(R.drawable.icon_filter));

        initHeader((isPastTrip ? "去程" : "") + PageHelp.formatDate(searchParam.getDate()), true);

        listView = (ListView) findViewById(R.id.lv_route);
        recommendHeader = getLayoutInflater().inflate(R.layout.coach_item_header, null);
        // Header and footer are added as non-selectable rows before setAdapter below, so the list
        // wraps CoachAdapter and positions in onItemClick count the header row.
        listView.addHeaderView(recommendHeader, null, false);
        hideView(recommendHeader);
        initFootButton();
        calendarContainer = findViewById(R.id.calendarM);
        headRightImage.setOnClickListener(this);
        calendarContainer.setOnClickListener(this);
        rulesButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        recommendButton.setOnClickListener(this);
        // The adapter must exist before hideScrollView, which calls setData(null) on it.
        coachAdapter = new CoachAdapter();
        listView.setAdapter(coachAdapter);
        hideScrollView();
        m_TvHeaderTitle.setOnClickListener(this);
        filterTipView = findViewById(R.id.v_filter_tip);
        filterTipCheck = (CheckBox) findViewById(R.id.cb_filter_tip);
        filterTipButton = (Button) findViewById(R.id.btn_filter_tip);
        filterTipButton.setOnClickListener(this);
        filterTipView.setVisibility(View.GONE);
        filterNoDataText = (TextView) findViewById(R.id.tv_filter_tip);
        filterNoDataText.setVisibility(View.GONE);
        filterNoDataText.setOnClickListener(this);
        // Starts the first load through onRefresh, the listener registered on refreshListView in
        // onCreate.
        refreshListView.performRefreshing();
    }

    CoachAdapter coachAdapter;

    /** 初始化底部栏 **/
    public void initFootButton(){
        // Inflated with listView as parent but not attached, so it gets list-row layout params;
        // addFooterView attaches it.
        footerView = getLayoutInflater().inflate(R.layout.refresh_footer, listView, false);
        footerText = (TextView) footerView.findViewById(R.id.tv_footer);
        footerButton = footerView.findViewById(R.id.btn_footer);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.pb_bt);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances to the next page and swaps the button for the progress bar;
                // processLoadCoach hides the footer and sets it up again when the page arrives.
                pageNo++;
                view.setVisibility(View.GONE);
                footerText.setVisibility(View.GONE);
                footerProgress.setVisibility(View.VISIBLE);
                loadingFlag=true;
                searchRoute();
            }
        });
        listView.addFooterView(footerView, null, false);
        hideView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滚动到最底部
                if (view.getLastVisiblePosition() == view.getCount() - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Loads more only when idle at the last row, nothing is loading and the
                    // current page was full: with pageSize 30, a page of 30 loads page 2 while a
                    // page of 12 does not.
                    if(!loadingFlag && coachList != null && coachList.size() >= pageSize) {
                        loadingFlag=true;
                        pageNo++;
                        searchRoute();
                    }

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    final void showScrollView() {
        hideView(listContainer);
        showView(scrollContainer);
    }
    final void hideScrollView() {
        hideView(scrollContainer);
        // Clearing the adapter only takes effect while pageNo is 1; see CoachAdapter.setData.
        coachAdapter.setData(null);
        showView(listContainer);
    }
    //筛选列表信息为空
    final void showFilterNoDataTip() {
        // The no-data text is itself clickable and opens the filter screen again through onClick.
        hideView(listContainer);
        showView(filterNoDataText);
    }
    @Override
    public void onRefresh(ListView listView) {
        // Without a network the refresh spinner is stopped at once and pageNo is left as it was.
        if (hasNoNet()) {
            showmsg("请查看是否开启了网络");
            refreshListView.finishRefreshing();
            return;
        }
        guideView.hide();
        pageNo = 1;//重置页码
        searchRoute();
    }

    private void searchRoute() {
        // Serves both a fresh search and the next page, since processLoadCoach reads pageNo when
        // it runs.
        if (useRouteSearch) {
            processLoadCoach();
        } else {
            getpoi();
        }
    }

    private void getpoi() {
        LocationFinder finder = new LocationFinder(this);
        finder.setListener(this);
        // Passes 5000 as the accuracy setting; the finder reports back through onfind or
        // oncanceled.
        finder.setAccuracy(5000);
        finder.start();
    }

    /** 引导提示 **/
    @Override
    public void onGuide(View guideIcon, GuideView guideView) {
        // Help opens when help is enabled or the page came from a QR scan; the QR case shows the
        // time-limit message instead of the general help.
        if(helpEnabled || fromQrScan) {
            if(fromQrScan) {
                showHelper("本次扫码购票需要在限定时间内选择线路。");
            } else {
                showHelper(HelperActivity.XIAOQUAN_HELP);
            }
        }
    }

    private void showHelper(String title) {
        // HelperActivity receives the text under the key object.
        startActivity(new Intent(this, HelperActivity.class).putExtra("object", title));
    }

    public void guide() {
        // The guide appears only when help or QR mode is on, the scroll view is not visible and a
        // result list exists that is not an empty first page; an empty later page still passes.
        if ((helpEnabled || fromQrScan) && scrollContainer.getVisibility() != View.VISIBLE && coachList != null &&
                !(coachList.isEmpty() && 1 == pageNo)) {
            guideView.clearAction();
            guideView.show();
            if (fromQrScan) {
                // The countdown is created once per activity, so a refresh shows the guide again
                // without restarting the 60 seconds.
                if(null==guideTimer) {
                    guideTimer = new GuideCountdownTimer(60 * 1000, 1000);
                    guideTimer.start();
                }
            } else {
                guideView.showGuideText("请选择班次", guideDelayMs);
            }
        } else {
            guideView.hide();
        }
    }

    /**
     * Counts down the QR-scan time limit: 60000 ms with a tick every 1000 ms, each tick rewriting
     * the guide text with the time left.
     */
    private final class GuideCountdownTimer extends CountDownTimer {


        public GuideCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public final void onTick(long millisUntilFinished) {
            // Stops itself once the activity is finishing or destroyed, instead of writing into
            // its views.
            if(isFinishing() || isDestroyed() || guideView==null) {
                guideTimer.cancel();
            }else {
                // formatSecond2Minute turns the remaining milliseconds into display text, which
                // addMainToText marks up for Html.fromHtml.
                String time = PageHelp.formatSecond2Minute(millisUntilFinished);
                guideView.getGuideView().setText(Html.fromHtml("请在" + PageHelp.addMainToText(time) + "内选择线路"));
            }
        }
        @Override
        public final void onFinish() {
            if(isFinishing() || isDestroyed() || guideView==null) return;
            // From here on onItemClick and gotoFillOrder refuse every coach for the rest of this
            // activity instance.
            routeTimeout = true;
            guideView.showGuideText("选择线路时间结束，请返回后重新扫描二维码！");
            guideView.hideButton();
        }
    }
    private boolean routeTimeout;

    public void onSildingBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open calendar and only leaves the page when the calendar is hidden.
        if (calendarContainer.getVisibility() == View.VISIBLE) {
            hideCalendar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the dialer calls onActivityResult first, which sets recordPromptPending
        // and clears skipNextResume; that resume only sets skipNextResume back to true, and the
        // following resume shows dialog 2 and clears the pending flag.
        if (recordPromptPending) {
            if (skipNextResume) {
                recordPromptPending = false;
                showDialog(2);
            } else {
                skipNextResume = true;
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Both the filter icon and the no-data text open the filter screen with the current
        // FilterParams; its result arrives in onActivityResult under request code 3.
        if (headRightImage==v || v==filterNoDataText) {
            Intent intent = new Intent(this, RouteFilterActivity.class);
            intent.putExtra("object", filterParams);
            startActivityForResult(intent, 3);
        } else if (calendarContainer==v) {
            hideCalendar();
        } else if (rulesButton==v) {
            showRules();
        } else if (recommendButton==v) {
            recommonRoute();
        } else if (localPoiButton==v) {
            Intent intent = new Intent(this,StationInfoActivity.class);
            // When the start is the current-location marker, an empty name is sent instead of the
            // marker.
            intent.putExtra("object",RouteActivity.MY_LOCATE_START.equals(searchParam.getStartName())?"":searchParam.getStartName());
            startActivity(intent);
        } else if (v==refreshListView.getMsgView()) {
            onselectedRecommendRoute();
        } else if (m_TvHeaderTitle==v) {
            showCalendar();
        } else if (filterTipButton==v) {
            // A checked box stores tip_route_filter as false, which showFilterTip reads, so the
            // tip stays hidden on later visits too.
            if (filterTipCheck.isChecked()) {
                m_Sp.edit().putBoolean("tip_route_filter", false).commit();
            }
            filterTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // After the QR countdown runs out no coach can be picked.
        if (routeTimeout) {
            showmsg("选择线路超时");
            return;
        }
        // The adapter from parent is the list's wrapper, which maps position past the header row
        // to CoachAdapter.
        Coach item = (Coach) parent.getAdapter().getItem(position);
        if (item!=null) {
            selectedCoach = item;
            // Flags are tested in the order 2, 1, 4, so a coach with flag 2 is refused even if it
            // also has 1 or 4. Flag 1 always dials, flag 4 dials only when a booking phone exists
            // and otherwise does nothing, and a coach with none of them goes to the order form if
            // isCanBuy.
            if (selectedCoach.hasFlag(2)) {
                showmsg("该班次不可购买");
            } else if (selectedCoach.hasFlag(1)) {
                bookOrder(selectedCoach);
            } else if (selectedCoach.hasFlag(4)){
                if (selectedCoach.getBookPhones()!=null&&selectedCoach.getBookPhones().length>0){
                    bookOrder(selectedCoach);
                }
            }else {

                if (selectedCoach.isCanBuy()) {
                    gotoFillOrder(selectedCoach);
                } else {
                    showmsg("该班次不可购买");
                }
            }

        } else {
            showmsg("班次信息有误");
        }
    }

    /**
     * 处理获取班次信息
     *
     */
    final void processLoadCoach() {
        // 加载车次
        if (hasNoNet()) {
            // Unlike onRefresh, this early return leaves the refresh spinner and loadingFlag as
            // they are.
            showmsg("请查看是否开启了网络");
            return;
        }
        // The queries run on a plain worker thread; every view change is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 加载数据
                    if (searchParam == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideView(footerView);
                                refreshListView.finishRefreshing();
                                onselectedRecommendRoute();
                                guide();
                            }
                        });
                        return;
                    }

                    try {
                        // The time window, page and the date stepping below are applied to param,
                        // the object from borrowNew, rather than directly to searchParam.
                        SearchParam param = searchParam.borrowNew();
                        param.setBeginTime(filterParams.getDepartStartTime());
                        param.setEndTime(filterParams.getDepartEndTime());
                        param.setPageNo(pageNo);
                        param.setPageSize(pageSize);
                        coachList = m_TicketService.searchCoaches(param);
                        // An empty regular search falls back to the paid-route search with the
                        // same param. Any exception is reported and leaves empty lists, which the UI
                        // step treats like no results.
                        if (coachList.isEmpty()){//没搜到时再搜付费路线
                            coachList = m_TicketService.searchPayCoaches(param);
                        }
                        // Stations are collected from the unfiltered result before the list is
                        // narrowed by the filter.
                        filterParams.addStations(coachList);
                        coachList = filterParams.filter(coachList);
                        if (coachList.isEmpty() && filterParams.isEmpty() && 1 == pageNo) {//当天没有班次时，推荐以后有班次的一天
                            rcoachList = Collections.emptyList();
                            Calendar day = Calendar.getInstance();
                            day.setTime(param.getDate());
                            // Steps one day at a time for at most 15 days and stops at the first
                            // day with coaches: a search for the 1st whose first coaches run on
                            // the 4th queries the 2nd, 3rd and 4th, then stops. Only searchCoaches
                            // is used here, not the paid-route search.
                            for (int i = 0; i < 15 && rcoachList.isEmpty(); i++) {
                                day.add(Calendar.DATE, 1);
                                param.setDate(day.getTime());
                                rcoachList = m_TicketService.searchCoaches(param);
                            }
                            // If all 15 days are empty, recommendDate stays the original search
                            // date and rcoachList stays empty.
                            recommendDate = rcoachList.isEmpty() ? searchParam.getDate() : param.getDate();
                        }
                    } catch (Exception e) {
                        coachList = Collections.emptyList();
                        rcoachList = Collections.emptyList();
                        // recommendDate is set on failure too, because onselectedRecommendRoute
                        // writes it into searchParam.
                        recommendDate = searchParam.getDate();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showmsg("班次数据加载失败");
                            }
                        });
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideView(footerView);
                            loadingFlag=false;
                            refreshListView.finishRefreshing();
                            refreshListView.hideMsg();//去掉"班次数据正在加载"
                            // With pageNo 1, setData replaces the rows anyway; the null call first
                            // resets them to an empty list and notifies the list.
                            if (pageNo == 1) {
                                coachAdapter.setData(null);
                            }
                            coachAdapter.setData(coachList);
                            // If the first page finds nothing and no filter is set, the recommended
                            // coaches are shown instead. With a filter set, only the filter no-data
                            // tip is shown, and the footer is left as it was.
                            if (coachList.isEmpty() && 1 == pageNo) {
                                if (filterParams.isEmpty()) {//没有筛选条件时显示推荐班次
                                    hideView(footerView);
                                    showView(recommendHeader);
                                    onselectedRecommendRoute();
                                    return;
                                }
                                isCloseFilter = true;
                                showFilterNoDataTip();
                                return;//有筛选条件时只提示筛选无数据
                            }
                            // Only an exactly full page offers more; the scroll listener uses size
                            // >= pageSize for the same test.
                            if(coachList.size()==pageSize){//满页，就显示分页
                                showView(footerView);
                                footerText.setText("下拉加载更多");
                                footerButton.setVisibility(View.VISIBLE);
                                footerProgress.setVisibility(View.GONE);
                            }else {//最后一页，显示没有更多
                                showView(footerView);
                                footerButton.setVisibility(View.GONE);
                                footerText.setText("没有更多啦~");
                                footerProgress.setVisibility(View.GONE);
                            }
                            hideView(recommendHeader);

                            // The filter tip appears at most once per activity instance and only
                            // while the stored preference allows it.
                            showFilterTip();

                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Switches the page to the recommended day: the search date becomes recommendDate, the
     * recommended coaches replace the list as page 1, and the header title shows the new date.
     */
    final void onselectedRecommendRoute() {
        showView(recommendHeader, footerView);
        searchParam.setDate(recommendDate);
        coachList = rcoachList;
        refreshListView.hideMsg();
        pageNo = 1;
        coachAdapter.setData(coachList);
        listView.setSelection(0);
        showFilterTip();
        String bstring = PageHelp.formatDate(searchParam.getDate());
        m_TvHeaderTitle.setText(""+bstring);
        // The calendar view exists only after showCalendar has run once; its month title is
        // refreshed 550 ms later.
        if (calendarView != null) {
            calendarView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMonttitle(false);
                }
            }, 550);
        }

        guide();
    }

    final void showFilterTip() {
        if (m_Sp.getBoolean("tip_route_filter", true) && !filterTipShown) {
            filterTipShown = true;
            filterTipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds Coach items to coach_item_new rows through a view holder; its list is replaced on page
     * 1 and extended on later pages, following the activity's pageNo.
     */
    final class CoachAdapter extends BaseAdapter{

        LayoutInflater inflater;
        List coaches = Collections.emptyList();

        private CoachAdapter() {
            inflater = getLayoutInflater();
        }
        /**
         * A null list clears the rows only on page 1 and only when there are rows to clear; a null
         * list on a later page does nothing. Example: with 30 coaches from page 1, setData with 30
         * more while pageNo is 2 leaves 60 rows.
         */
        public final void setData(List coaches) {
            if (coaches != null) {
                if (1 == pageNo) {
                    this.coaches = coaches;
                } else {
                    this.coaches.addAll(coaches);
                }
                notifyDataSetChanged();
            } else if (1 == pageNo && !this.coaches.isEmpty()) {
                this.coaches = Collections.emptyList();
                notifyDataSetChanged();
            }
        }
        @Override
        public final int getCount() {
            return coaches.size();
        }
        @Override
        public final Coach getItem(int position) {
            return (Coach) coaches.get(position);
        }
        @Override
        public final long getItemId(int position) {
            return position;
        }
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            Coach route = (Coach) coaches.get(position);
            // Rows are inflated once and reused through the holder kept in the tag, so each view a
            // branch below shows or hides is set in both branches, or a reused row would keep the
            // previous coach's state.
            CoachViewHolder coachViewHolder = null;
            if (convertView == null) {
                coachViewHolder = new CoachViewHolder();
                convertView = inflater.inflate(R.layout.coach_item_new,null);

                coachViewHolder.tejiaView = convertView.findViewById(R.id.v_tejia);
                coachViewHolder.ticketNumText = (TextView) convertView.findViewById(R.id.tv_ticketnum);
                coachViewHolder.canBuyText = (TextView) convertView.findViewById(R.id.tv_coach_canbuy);
                coachViewHolder.timeText = (TextView) convertView.findViewById(R.id.tv_coach_time);
                coachViewHolder.coachNumText = (TextView) convertView.findViewById(R.id.tv_coachnum);
                coachViewHolder.busText = (TextView) convertView.findViewById(R.id.tv_bus);
                coachViewHolder.throughNumText = (TextView) convertView.findViewById(R.id.tv_through_num);
                coachViewHolder.startNameText = (TextView) convertView.findViewById(R.id.tv_startname);
                coachViewHolder.endNameText = (TextView) convertView.findViewById(R.id.tv_endname);
                coachViewHolder.startIcon = (ImageView) convertView.findViewById(R.id.iv_start);
                coachViewHolder.endIcon = (ImageView) convertView.findViewById(R.id.iv_end);
                coachViewHolder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
                coachViewHolder.promoText = (TextView) convertView.findViewById(R.id.tv_promo);
                coachViewHolder.promoView = convertView.findViewById(R.id.v_promo);
                convertView.setTag(coachViewHolder);
            } else {
                coachViewHolder = (CoachViewHolder) convertView.getTag();
            }

            // Buyable coaches use the main colour for the badge and time; others use col_first.
            if (route.isCanBuy()){
                coachViewHolder.canBuyText.setBackgroundResource(R.color.main_color);
                coachViewHolder.timeText.setTextColor(getResources().getColor(R.color.main_color));
            }else {
                coachViewHolder.canBuyText.setBackgroundResource(R.color.col_first);
                coachViewHolder.timeText.setTextColor(getResources().getColor(R.color.col_first));
            }
            if (route.isTejia()){//特价路线隐藏时间 显示剩余票数
                showView(coachViewHolder.tejiaView);
                hideView(coachViewHolder.timeText);
                int remain = route.getRemainderTicket();//剩余票数
                if (remain>=0){
                    showView(coachViewHolder.ticketNumText);
                    coachViewHolder.ticketNumText.setText("余"+remain+"张");
                }else {
                    hideView(coachViewHolder.ticketNumText);
                }
                String passName = route.getCoachTitle();
                if (!Misc.isEmpty(passName)){
                    // The title is cut after the marker and its trailing space, three characters
                    // in all, so "周末通票 南线" becomes "南线"; without the marker the whole title is
                    // shown.
                    int index = passName.indexOf("通票 ");
                    if (-1!=index){
                        passName = passName.substring(index + 3);
                    }
                    coachViewHolder.coachNumText.setText(passName);
                }else {
                    // A special-price coach with no title shows its departure time in the number
                    // field instead.
                    coachViewHolder.coachNumText.setText(PageHelp.formatShortTime(route.getDepartTime()));
                }
            }else {
                hideView(coachViewHolder.tejiaView);//非特价路线显示时间，隐藏特价icon
                showView(coachViewHolder.timeText);
                coachViewHolder.timeText.setText(PageHelp.formatShortTime(route.getDepartTime()));
                // Other coaches show the coach number, followed by the note in parentheses when
                // one exists.
                coachViewHolder.coachNumText.setText(route.getCoachNumber() + (Misc.isEmpty(route.getCoachNote()) ? "" : "(" + route.getCoachNote() + ")"));
            }
            //车型
            coachViewHolder.busText.setText(route.getBusType());
            //票价====================================
            String price = PageHelp.addColorToText("￥" + PageHelp.formatFee(Double.valueOf(route.getFullPrice())),"#fa6648");
            // The refund note is built piece by piece: a coach with easy refund, online refund and
            // a free child ticket gives " [易退票、线上退票、自行退票、免童票]". A special-price coach drops the
            // pieces and shows only the no-refund text.
            String info = " [";
            if (route.isEasyRefund()) info = info + "易退票、";
            if (route.isCanRefund()) info = info + "线上退票、";
            if (route.isTejia()){//特价路线
                info ="[该班次不支持退票]";
            }else{
                info =info+ "自行退票";
                if (route.isFreeChild()) info = info + "、免童票";
                info =info+ "]";
            }
            String priceStr  = price +"  "+PageHelp.addColorToText(info,"#9f9f9f");
            // Price and note carry inline colour markup, so the text goes through Html.fromHtml.
            coachViewHolder.priceText.setText(Html.fromHtml(priceStr));

            //优惠信息
           String promo  = route.getVoucherMsg();
            // The voucher message is kept in the tag so the shared promoClickListener can read it
            // back.
            if (!Misc.isEmpty(promo)) {
                coachViewHolder.promoText.setText(promo);
                coachViewHolder.promoView.setVisibility(View.VISIBLE);
                coachViewHolder.promoText.setTag(promo);
                coachViewHolder.promoText.setOnClickListener(promoClickListener);
            } else {
                coachViewHolder.promoView.setVisibility(View.GONE);
            }

            //坐几站=======================================
            if(route.getStationCount()>0) {
                // Only a one-station trip with neither end a through stop is labelled direct; any
                // other positive count shows the station count, and a count of zero or less hides
                // the label.
                if(route.isStartThrough() || route.isEndThrough() || 1!= route.getStationCount()) {
                    coachViewHolder.throughNumText.setText("坐"+route.getStationCount()+"站");
                }else{
                    coachViewHolder.throughNumText.setText("直达");
                }
                showView(coachViewHolder.throughNumText);
            }else{
                hideView(coachViewHolder.throughNumText);
            }

            //上下车点===========================================
            coachViewHolder.startNameText.setText("上车："+route.getStart().getName());
            coachViewHolder.endNameText.setText("下车："+route.getEnd().getName());
            // Through stops get their own icon at either end, in place of the start or destination
            // icon.
            coachViewHolder.startIcon.setImageResource( route.isStartThrough() ?R.drawable.icon_through:R.drawable.icon_start);
            coachViewHolder.endIcon.setImageResource( route.isEndThrough() ? R.drawable.icon_through : R.drawable.icon_dest);
            return convertView;
        }

        private final class CoachViewHolder {
            View tejiaView;
            TextView ticketNumText;
            TextView canBuyText;
            TextView timeText;
            TextView coachNumText;
            TextView busText;
            TextView throughNumText;
            TextView startNameText;
            TextView endNameText;
            ImageView startIcon;
            ImageView endIcon;
            TextView priceText;
            View promoView;
            TextView promoText;
        }

    }

    /**
     * Reads the voucher message from the tag set in getView and passes it to showdialog when it is
     * not empty.
     */
    private View.OnClickListener promoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View promoText) {
            String url = promoText.getTag().toString();
            if(!Misc.isEmpty(url))
                showdialog(url);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful login the order form is retried with the coach picked before login.
        if (resultCode == RESULT_OK && REQUEST_LOGIN == requestCode){
            updateLoginUser();
            gotoFillOrder(selectedCoach);
        } else if (1 == requestCode) {
            // Request code 1 comes from the dialer in bookOrder and from both record screens
            // opened by dialog 2.
            recordPromptPending = true;
            skipNextResume = false;
        } else if (3 == requestCode) {
            // A filter result replaces FilterParams, clears the list and the no-data text, and
            // starts a new refresh from page 1.
            filterParams = (FilterParams) data.getSerializableExtra("object");
            hideScrollView();
            hideView(filterNoDataText);
            refreshListView.performRefreshing();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dlgId) {
        Dialog dia = null;
        // Dialog 2 asks whether to record the booking; button 0 opens a new ticket record, any
        // other button opens the other record screen with not_create_ticket set. Both pass the
        // coach subject and use request code 1, so their return goes through the same prompt path.
        if (2 == dlgId) {
            ConfirmDialog dlg = new ConfirmDialog(this);
            dlg.setMessage("您订票成功了吗？\n是否需要记录一下呢？");
            dlg.setPositiveText("记录");
            dlg.setNegativeText("不了");
            dlg.setCancelable(false);
            dlg.setOnDialogClick(new ConfirmDialog.OnDialogClick(){

                @Override
                public void onClick(int buttonId) {
                    Intent intent;
                    if (0==buttonId) {
                        intent = new Intent(CoachResultActivity.this, TicketNewActivity.class);
                    } else {
                        intent = new Intent(CoachResultActivity.this, TicketRepastNewActivity.class);
                        intent.putExtra("not_create_ticket", true);
                    }
                    intent.putExtra("route", selectedCoach.getCoachSubject());
                    startActivityForResult(intent, 1);
                }

            });
            dia = dlg.create();
        } else {
            dia = super.onCreateDialog(dlgId);
        }
        return dia;
    }

    private void bookOrder(Coach coach) {
        // Opens the dialer with the first booking phone; ACTION_DIAL only fills in the number, and
        // request code 1 later leads to the record prompt.
        if (coach.getBookPhones()!=null&&coach.getBookPhones().length>0){
            String phone =coach.getBookPhones()[0];
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivityForResult(intent,1);
        }else {
            showmsg("糟糕，订票电话丢失了！");
        }

    }


    /**
     * 处理填写订单
     *
     * @param coach 选中的班次
     */
    private synchronized void gotoFillOrder(Coach coach) {
        // A null coach shows an error and starts a new search instead of opening the form.
        if (coach == null) {
            showmsg("班次信息有误");
            searchRoute();
            return;
        }

        if (routeTimeout) {
            showmsg("选择线路时间结束，请返回后重新扫描二维码！");
            return;
        }

        // Without login the user is sent to log in; onActivityResult calls this method again on
        // success.
        if (!hasLogin()) {
            // 跳到登陆界面
            goToLogin(REQUEST_LOGIN);
            return;
        }
        // 跳转到填写订单页面
        Intent orderFillIntent = new Intent(CoachResultActivity.this,OrderFillNewActivity.class);
        // The order form receives the coach's persistence id rather than the object, after
        // markTimestamp stamps it.
        selectedCoach.markTimestamp();
        orderFillIntent.putExtra("go_coach", selectedCoach.getPersistenceId().getId());
        orderFillIntent.putExtra("qrscan", fromQrScan);
        startActivity(orderFillIntent);
    }

    private void setMonttitle(boolean isAnimation) {
        // Marks the search date as the outward date and retitles the month only when isPastTrip is
        // set; otherwise it does nothing.
        if (this.isPastTrip) {
            this.calendarView.addMarks(searchParam.getDate(),Color.parseColor("#fa6648"),"去程");
            this.calendarView.setMonthTitlePre("去程日期", isAnimation);
        }
    }

    private void showCalendar() {
        // calendarAnimating blocks a second open or close while an animation runs; the fade
        // listener clears it at the end.
        if(calendarAnimating) return;
        calendarAnimating = true;
        // The calendar is set up once, starting from today with the current search date marked;
        // later opens only refresh the month title.
        if(null==calendarView) {
            calendarView = (CalendarView) findViewById(R.id.calendarP);

            setMonttitle(false);
            calendarView.addMarks(searchParam.getDate(),Color.parseColor("#54cfb6"),null);
            calendarView.show(getSupportFragmentManager(), new Date(), true);
            calendarView.setOnDateClickListener(this);
        } else {
            setMonttitle(true);
        }
        calendarContainer.setVisibility(View.VISIBLE);

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
        slideDown.setDuration(500);
        slideDown.setFillAfter(true);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                calendarAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The calendar slides down over 500 ms while the backdrop fades in; only the fade's end
        // clears calendarAnimating.
        calendarView.startAnimation(slideDown);
        calendarContainer.startAnimation(fadeIn);
    }

    private void hideCalendar() {
        if(calendarAnimating) return;
        calendarAnimating = true;
        if(calendarView != null) {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);
            slideUp.setDuration(500);
            // setFillAfter keeps the calendar in its slid-out position; the backdrop itself is
            // hidden when the fade-out ends.
            slideUp.setFillAfter(true);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    calendarAnimating = false;
                    calendarContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            calendarView.startAnimation(slideUp);
            calendarContainer.startAnimation(fadeOut);
        }
    }

    @Override
    public void onCalendarClick(Date m, String chinese, int code,LinearLayout payBar) {
        // The picked day becomes the only mark, the new search date and the title, then the
        // calendar closes and the list reloads from page 1.
        m_TvHeaderTitle.setText(chinese);
        calendarView.removeAllMarks();
        calendarView.addMarks(m,Color.parseColor("#54cfb6"),null);
        calendarView.notifyChanged();

        searchParam.setDate(m);
        hideCalendar();
        hideScrollView();
        refreshListView.performRefreshing();
    }

    private void recommonRoute() {
        Intent intent = new Intent(this,RouteCreateActivity.class);
        startActivity(intent);
    }

    private void showRules() {
        Intent intent = new Intent(this,ActivityRulesActivity.class);
        startActivity(intent);
    }

    Date searchDate;
    Date recommendDate;
    boolean dateFlagA,dateFlagB;
    @Override
    public void onfind(MyLocation result) {
        // A failed fix still runs processLoadCoach with useRouteSearch unchanged; a fix whose
        // latitude or longitude is not above zero leaves location and useRouteSearch as they were.
        if (result == null){
            showmsg(R.string.locationfail);
        }else {
            if (result.lat > 0 && result.lon > 0) {
                useRouteSearch = true;
                location = EarthPointExt.valueOf
                        (result.lon, result.lat,(int)result.accuracy);
            }
        }
        processLoadCoach();

    }

    @Override
    public void oncanceled() {
        // A cancelled search goes back through searchRoute, which asks for a new fix while
        // useRouteSearch is still false.
        searchRoute();
    }


}
