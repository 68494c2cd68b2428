/*
 * A paged month calendar widget. A ViewPager holds one fragment page per month from 1900 through
 * 2099, and each page builds a title bar, a weekday header and a 6 by 7 grid of day cells tagged
 * with "yyyy-MM-dd" strings. show must run first: it creates the pager, an optional month-picker
 * overlay and a one-time swipe hint overlay. Pages are drawn through the shared fields
 * m_CalendarYear, m_CalendarMonth and m_Calendarday, which each draw sets just before
 * setCalendarDate reads them. Callers mark days with addMarks and call notifyChanged to redraw.
 * Cell taps and per-day styling reach callers through the two listener interfaces.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarView extends FrameLayout implements View.OnClickListener{
	public static final int COLOR_TX_OTHER_MONTH_DAY=0xffcccccc;

	/**
	 * Bounds of the paging range: the adapter exposes (2100 - 1900) * 12 = 2400 pages, and page 0
	 * is January 1900.
	 */
	private static final int YEAR_MIN = 1900;
	private static final int YEAR_MAX = 2100;

	
	
	/**
	 * Static so the static nested fragment class can build views with them; each constructor call
	 * overwrites them.
	 */
	private static Context m_Context;
	private static int m_ClientWidth;
	private final int COLOR_BG_MONTH_TITLE = Color.parseColor("#fa6648");
	private final int COLOR_TX_MONTH_TITLE = Color.parseColor("#ffffff");
	/**
	 * The week header swaps the month title's background and text colors.
	 */
	private final int COLOR_BG_WEEK_TITLE = COLOR_TX_MONTH_TITLE;
	private final int COLOR_TX_WEEK_TITLE = COLOR_BG_MONTH_TITLE;
	private final int COLOR_TX_THIS_MONTH_DAY = Color.parseColor("#ff564b4b");
	private final int COLOR_TX_EVERYMONTH=Color.parseColor("#FA6648");

	/**
	 * Six rows of seven columns fit any month once the leading and trailing cells are filled from
	 * the neighbouring months.
	 */
	private final int ROWS_TOTAL = 6;
	private final int COLS_TOTAL = 7;
	/**
	 * Day part of a formatted date that falls on the first of a month; see markMonthFirst.
	 */
	private final String MONTH_FIRST = "01";

	private Date m_ShowDate;
	
	/**
	 * Year offset from 1900, 0-based month and first day of the page being drawn; onCreateView or
	 * resetCalendarDate sets them just before setCalendarDate reads them.
	 */
	private int m_CalendarYear;
	private int m_CalendarMonth;
	private Date m_Calendarday;
	/**
	 * Every page draw reuses this array, so it only holds the last page drawn.
	 */
	private String[][] m_Dates = new String[ROWS_TOTAL][COLS_TOTAL];// 存储当月所有的日期
	private OnDateClickListener m_OnDateClickListener;
	private OnFilterDateListener m_OnFilterDateListener;
	private String m_PreTitle="";
	private String[] m_Weekday=new String[]{"周日","周一","周二","周三","周四","周五","周六"};
	private Drawable BG_DAY,BG_DAYSP;
	/**
	 * Keyed by the same "yyyy-MM-dd" string that format produces, so a second mark on the same day
	 * replaces the first.
	 */
	private Map<String,MarkDateRes> m_DayBgColorMap=new HashMap<String,CalendarView.MarkDateRes>();
	
	private CalendarPagerAdapter m_CalendarPagerAdapter;
	private FragmentManager m_Fm;
	private ViewPager m_ViewPager;
	/**
	 * Parses cell tags back into dates; the pattern matches the strings built by format.
	 */
	SimpleDateFormat m_Sf=new SimpleDateFormat("yyyy-MM-dd");
	private final String TODAYSTR="今天";
	
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams(context);
	}
	public CalendarView(Context context) {
		super(context);
		initParams(context);
	}
	private Resources m_Res;
	
	/**
	 * 初始化参数
	 * @param context
	 */
	private void initParams(Context context) {
		// The screen width becomes both the width and the height of pages and overlays, so the
		// calendar is square.
		m_Res=getResources();
		m_ClientWidth=m_Res.getDisplayMetrics().widthPixels;
		m_Context=context;
	}
	/**
	 * Cleared while an overlay animation runs; taps on the title bar and on month cells are
	 * ignored until it is set again.
	 */
	private boolean m_AniEnd=true;
	private FrameLayout m_VNotiveView;
	
	/**
	 * 切换到月份视图
	 */
	public void showMonthView() {
		// The overlay becomes visible when the slide-in starts, so it never appears without the
		// animation.
		m_AniEnd=false;
		Animation ani=AnimationUtils.loadAnimation(m_Context, R.anim.slide_up_in);
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				m_MonthView.setVisibility(VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {	
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				m_AniEnd=true;
			}
		});
		// Clearing first cancels any animation still running on the overlay before the new one
		// starts.
		m_MonthView.clearAnimation();
		m_MonthView.startAnimation(ani);
	}
	
	
	public void toggleMonthView() {
		if(m_MonthView.getVisibility()==VISIBLE)hideMonthView();
		else showMonthView();
	}
	
	private void drawNotice() {
		// A translucent square overlay added last in show, so it sits above everything else; a tap
		// on it reaches hideNotice through onClick.
		m_VNotiveView = new FrameLayout(m_Context);
		m_VNotiveView.setOnClickListener(this);
		m_VNotiveView.setLayoutParams(new LinearLayout.LayoutParams(
				m_ClientWidth, m_ClientWidth,1));	
		m_VNotiveView.setBackgroundColor(m_Res.getColor(R.color.black_halfalpha));
		addView(m_VNotiveView);
		
		
		TextView tv=new TextView(m_Context);
		FrameLayout.LayoutParams flp= new FrameLayout.LayoutParams(-1, -1, 1);
		tv.setLayoutParams(flp);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(18);
		tv.setText("<<\t左右滑动切换月份\t>>");
		m_VNotiveView.addView(tv);
		
	}
	
	/**
	 * 隐藏月份视图
	 */
	public void hideMonthView() {
		// The overlay is set to GONE only when the animation ends, so it stays visible while it
		// slides out and stops taking taps afterwards.
		m_AniEnd=false;
		Animation ani=AnimationUtils.loadAnimation(m_Context, R.anim.slide_down_out);
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {			
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {			
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				m_MonthView.setVisibility(GONE);
				m_AniEnd=true;
			}
		});
		m_MonthView.clearAnimation();
		m_MonthView.startAnimation(ani);
	}
	
	@Override
	public void onClick(View v) {
		// Only the month overlay's top strip and the hint overlay use this handler; the other
		// views register their own listeners.
		if (m_MonthTitle==v)toggleMonthView();
		else if(m_VNotiveView==v)hideNotice();
	}
	
	private void hideNotice() {	
		 // Storing false keeps show from drawing the hint on later calls; commit writes the value
		 // synchronously.
		 m_IsFirstUse=false;
		 m_Preferences.edit().putBoolean(FLAG_CALENDAR_USER, false).commit();
		 m_AniEnd=false;
		 Animation ani=AnimationUtils.loadAnimation(m_Context, R.anim.fade_out);
		 ani.setDuration(300);
		 ani.setAnimationListener(new Animation.AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation animation) {	
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {			
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				m_VNotiveView.setVisibility(GONE);
				m_AniEnd=true;
			}
		});
		 m_VNotiveView.clearAnimation();
		 m_VNotiveView.startAnimation(ani);
		
	}
	
	private View m_MonthTitle;
	private LinearLayout m_VMonthes;
	private FrameLayout m_MonthView;
	private LinearLayout m_CurrentCalendar;
	private boolean m_LoadMonthView;
	/**
	 * 绘制月份视图
	 */
	private void drawMonth() {
		// A square month picker, hidden until showMonthView: a 40dp blank strip that toggles it,
		// then a white grid of 3 by 4 months.
		m_MonthView=new FrameLayout(m_Context);
		m_MonthView.setVisibility(GONE);
		m_MonthView.setLayoutParams(new LinearLayout.LayoutParams(
				m_ClientWidth, m_ClientWidth,1));
		addView(m_MonthView);
		
		LinearLayout content=new LinearLayout(m_Context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(new LinearLayout.LayoutParams(
				-1, -1,1));
		m_MonthView.addView(content);
		
		
		
		m_MonthTitle=new View(m_Context);
		m_MonthTitle.setLayoutParams(new LinearLayout.LayoutParams(
				-1, PageHelp.dip2px(m_Res.getDisplayMetrics(), 40),0));
		content.addView(m_MonthTitle);
		m_MonthTitle.setOnClickListener(this);
		
		
		m_VMonthes=new LinearLayout(m_Context);
		m_VMonthes.setOrientation(LinearLayout.VERTICAL);
		m_VMonthes.setBackgroundColor(Color.WHITE);
		m_VMonthes.setLayoutParams(new LinearLayout.LayoutParams(
				-1, -1,1));
		content.addView(m_VMonthes);
		
		int curmonth=new Date().getMonth();
		int[][] monthes=new int[][]{{1,2,3,4},{5,6,7,8},{9,10,11,12}};
		LinearLayout row;
		TextView tv;
		for(int i=0;i < 3;i++){
			row=new LinearLayout(m_Context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(
					-1, -1,1));
			m_VMonthes.addView(row);
			
			
			for(int j=0;j < 4;j++){
				 tv=new TextView(m_Context);
				tv.setLayoutParams(new LinearLayout.LayoutParams(
						-1, -1,1));
				tv.setGravity(Gravity.CENTER);
				String month=Misc.toString(monthes[i][j]);
				tv.setBackgroundResource(R.drawable.style_bg_calendar_month);
				tv.setText(month+"月");
				// The tag is the 0-based month, matching Date.getMonth used for the highlight
				// above; the click handler adds it to the year's first page.
				tv.setTag(monthes[i][j]-1);
				tv.setTextColor(curmonth==(monthes[i][j]-1)?Color.parseColor("#54cfb6"):COLOR_BG_MONTH_TITLE);
				tv.setTextSize(16);
				row.addView(tv);
				tv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(m_AniEnd){
							hideMonthView();
							
							int month=Misc.toInt(Misc.toString(v.getTag()), 0);
							// Keeps the year of the page shown and replaces the month. From page
							// 1490 (March 2024), tapping the July cell (tag 6) gives 1488 + 6 =
							// 1494, July 2024, with no scroll animation.
							int item=(m_ViewPager.getCurrentItem()/12)*12+month;
							m_ViewPager.setCurrentItem(item,false);
						}
					}
				});
				
			}
		}
		
		  View line=new View(m_Context);
		  line.setBackgroundColor(Color.parseColor("#bfbcbb"));
		  line.setLayoutParams(new LinearLayout.LayoutParams(
					-1, 2,0));
		  // The divider is a plain View, and updateMonthMark relies on this to stop its row scan.
		  m_VMonthes.addView(line);
	}
	
	
	public void updateMonthMark(){
		// Moves the highlight to the current month and needs drawMonth to have run first. The scan
		// stops at the first child that is not a LinearLayout, which is the divider after the
		// three month rows.
		ViewGroup vg;
		View child;
		 int month=new Date().getMonth();
		 int sel_month;
		 TextView v;
		for(int i=0;i < m_VMonthes.getChildCount();i++){
			 child=m_VMonthes.getChildAt(i);
			vg = null;
			if(child instanceof LinearLayout){
				vg=(ViewGroup)child;
				vg= (LinearLayout)vg;
			}
			if(vg == null)break;
			for(int j=0;j< vg.getChildCount();j++){			
				v=(TextView)vg.getChildAt(j);
				sel_month=Misc.toInt(Misc.toString(v.getTag()), 0);
				v.setTextColor(sel_month==month?Color.parseColor("#54cfb6"):COLOR_BG_MONTH_TITLE);
				
			}
		}
	}
	
	private boolean m_IsFirstUse=true;
	private String FLAG_CALENDAR_USER="flag_calendar_user";
	private SharedPreferences m_Preferences;
	
	public void show(FragmentManager fm, Date date,boolean loadMonthView) {
		m_Preferences=PreferenceManager.getDefaultSharedPreferences(m_Context);
		// The flag defaults to true, so the hint shows until hideNotice stores false.
		m_IsFirstUse=m_Preferences.getBoolean(FLAG_CALENDAR_USER, true);
		m_LoadMonthView=loadMonthView;
		removeAllViews();
		// These drawables must be loaded before init, because pages created by the adapter draw
		// their cells with them.
		BG_DAY=m_Res.getDrawable(R.drawable.calendar_day_bg);
		BG_DAYSP=m_Res.getDrawable(R.drawable.calendar_day_bg_sp);
		BG_TODAY=m_Res.getDrawable(R.drawable.style_bg_border_rect_maincolor);
		m_ViewPager=new ViewPager(m_Context);
		m_Fm=fm;
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, m_ClientWidth);
		m_ViewPager.setLayoutParams(lp);
		// The pager needs a view id, because the fragment adapter attaches page fragments to their
		// container by id.
		m_ViewPager.setId(R.id.calendarView);
		m_ViewPager.setPersistentDrawingCache(1);
		init(date);
		addView(m_ViewPager);
		// Both overlays are added after the pager, so they draw on top of it, and the hint is
		// added last, above the month picker.
		if(loadMonthView)drawMonth();
		if(m_IsFirstUse)drawNotice();
		
	}
	
	public void show(FragmentManager fm, Date date){
		// Reuses the month-picker choice from the previous call, which is false if there was none.
		show(fm, date, m_LoadMonthView);
	}
	
	public void gotoMonth(Date date) {
		int month=getTodayMonthIndex();
		// A null date means today's month; otherwise the page index is the Date year offset times
		// 12 plus the 0-based month.
		if(date != null)month = date.getYear() * 12 + date.getMonth();
		m_ViewPager.setCurrentItem(month, true);
	}
	
	private void init(Date date) {
		int month=getTodayMonthIndex();
		// Same index rule as gotoMonth: 5 March 2024 has year offset 124 and month 2, which gives
		// page 1490.
		if(date != null)month = date.getYear() * 12 + date.getMonth();

		m_CalendarPagerAdapter=new CalendarPagerAdapter(m_Fm);
		m_ViewPager.setAdapter(m_CalendarPagerAdapter);
		m_ViewPager.setCurrentItem(month);
	}
	
	public void OnFilterDateListener(OnFilterDateListener l){
		// Registers the filter that setCalendarDate calls for every current-month cell on each
		// draw.
		m_OnFilterDateListener=l;
	}
   private Drawable BG_TODAY;
	
	/**
	 * 绘制控件框架
	 * 
	 * @param oneCalendar
	 */
	private void drawFrame(final LinearLayout oneCalendar) {
		// Child 0 of the page is the title bar, and getMonthView reads its first child.
		LinearLayout month = new LinearLayout(m_Context);
		month.setBackgroundColor(COLOR_BG_MONTH_TITLE);
		month.setOrientation(LinearLayout.HORIZONTAL);
		month.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,0));
		oneCalendar.addView(month);
		
		// The title bar opens the picker only when the picker was built, and only while no overlay
		// animation is running.
		if(m_LoadMonthView){
			month.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(m_AniEnd)showMonthView();
				}
			});	
		}
		
		
	  TextView monthtitle=new TextView(m_Context);
		monthtitle.setGravity(Gravity.CENTER);
		monthtitle.setTextSize(14);
		monthtitle.setTextColor(COLOR_TX_MONTH_TITLE);
		monthtitle.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, PageHelp.dip2px(m_Res.getDisplayMetrics(), 40),0));
		month.addView(monthtitle);
		

		// Child 1 is the weekday header and child 2 is the grid. Weights 0.7 and 7 share the
		// height left below the fixed title bar, and getDateView depends on the grid being child
		// 2.
		LinearLayout title = new LinearLayout(m_Context);
		title.setBackgroundColor(COLOR_BG_WEEK_TITLE);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,0, 0.7f));
		oneCalendar.addView(title);
		
		
		LinearLayout content = new LinearLayout(m_Context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,0, 7));
		oneCalendar.addView(content);
		content.setBackgroundDrawable(m_Res.getDrawable(R.drawable.calendar_bg));		
		
		
		int i, j;
		TextView view;
		for (i = 0; i < COLS_TOTAL; i++) {
			 view = new TextView(m_Context);
			view.setGravity(Gravity.CENTER);
			view.setText(m_Weekday[i]);
			view.getPaint().setFakeBoldText(true);
			view.setTextColor(COLOR_TX_WEEK_TITLE);
			view.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT, 1));
			title.addView(view);
		}
		for (i = 0; i < ROWS_TOTAL; i++) {	
			LinearLayout row = new LinearLayout(m_Context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,0, 1));
			content.addView(row);
			for (j = 0; j < COLS_TOTAL; j++) {
				TextView col = new TextView(m_Context);
				col.setGravity(Gravity.CENTER);
				col.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT, 1));
				row.addView(col);
				col.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (m_OnDateClickListener != null) {
							try {
								
								String dateFormat=Misc.toString(v.getTag());
								m_ShowDate=m_Sf.parse(dateFormat);
								// The page's plain tag holds its 1-based month as text, set in
								// onCreateView.
								int month=Misc.toInt(Misc.toString(oneCalendar.getTag()),m_ShowDate.getMonth());
								int selectMonth=m_ShowDate.getMonth()+1;
								
								// Only cells of the page's own month reach the listener; leading
								// and trailing days from the neighbouring months are ignored.
								if(selectMonth==month)m_OnDateClickListener.onCalendarClick(m_ShowDate,dateFormat,month,oneCalendar);
							} catch (ParseException e) {	
								e.printStackTrace();
							}
						}
					}
				
				});
			}
		}
		setCalendarDate(oneCalendar);
	}

	/**
	 * 设置日历日期
	 * 
	 * @param oneCalendar
	 */
	private void setCalendarDate(LinearLayout oneCalendar) {
		Date thedate=new Date();
		// Today's "yyyy-MM-dd" string, compared with each cell's date to find today's cell.
		String today=format(thedate);
		int thedaynum=thedate.getDate();
		
		TextView monthView=getMonthView(oneCalendar);
		
		int YEAR=m_CalendarYear+1900;
		int MONTH=m_CalendarMonth+1;
		
		String replace=MONTH+"月";
		String moncon=YEAR+"年\t"+replace;
		if(!Misc.isEmpty(m_PreTitle))moncon=m_PreTitle+"\t"+moncon;
		
		SpannableStringBuilder monssb=new SpannableStringBuilder(moncon);
		int monstart=moncon.indexOf(replace);
		int monend=monstart+replace.length();
		// Enlarges only the month part of the title to 16dp; offset 124 and month 2 give year 2024
		// and month 3.
		monssb.setSpan(new AbsoluteSizeSpan(16,true), monstart,monend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		monthView.setText(monssb);
		// The keyed tag stores the page index, for example 124 * 12 + 2 = 1490, which
		// resetCalendarDate decodes to redraw this page later.
		oneCalendar.setTag(R.id.caleandarTag,m_CalendarYear*12+m_CalendarMonth);
		int lastNum = getDateNum(m_Calendarday.getYear(),
				m_Calendarday.getMonth());
		int day,weekday,firstDay;
		TextView view;
		// getDay is 0 for Sunday, the same as column 0 of the header, so it equals the number of
		// leading cells taken from the previous month.
		weekday = m_Calendarday.getDay();
		firstDay = 1;
		day = firstDay;
		int nextMonthDay=1;
		for (int i = 0; i < ROWS_TOTAL; i++) {
			for (int j = 0; j < COLS_TOTAL; j++) {
				if (i == 0 && j == 0 && weekday != 0) {
					// 存储上个月的日期数据
					int lastMonthDay, year, month;
					if (m_CalendarMonth == 0) {
						month = 11;
						year = m_Calendarday.getYear() - 1;
					} else {
						month = m_Calendarday.getMonth() - 1;
						year = m_Calendarday.getYear();
					}
					// First previous-month day shown. For March 2024 the 1st is a Friday (weekday
					// 5) and February has 29 days, so 29 - 5 + 1 = 25, and cells 0 to 4 show 25 to
					// 29.
					lastMonthDay = getDateNum(year, month)-weekday+1;
					for (int k = 0; k < weekday; k++) {
						int date = lastMonthDay + k;
						view = getDateView(0, k, oneCalendar);
						view.setText(Integer.toString(date));	
						view.setTextColor(COLOR_TX_OTHER_MONTH_DAY);
						m_Dates[0][k] = format(year, month, date);
						view.setTag(m_Dates[0][k]);
						markMonthFirst(m_Dates[0][k], view,0);
						setDefaultViewParentBg(view, k);
								
						if(m_DayBgColorMap.get(m_Dates[0][k])!=null)markspecialBGDate(m_Dates[0][k],view);
						
					}
					// The loop increment then moves j to weekday, the column of this month's 1st.
					j = weekday - 1;
				}else{
					view = getDateView(i, j, oneCalendar);
					// Current-month days run from 1 to lastNum; the cells after that count the
					// next month's days from 1.
					if (day <= lastNum) { // 存储当月的日期数据
						m_Dates[i][j] = format(
								m_Calendarday.getYear(),
								m_Calendarday.getMonth(), day);
						view.setText(Integer.toString(day));
						view.setTextColor(COLOR_TX_THIS_MONTH_DAY);
						view.setTag(m_Dates[i][j]);
						markMonthFirst(m_Dates[i][j], view,1);
						setDefaultViewParentBg(view, j);
						
						if(today.equals(m_Dates[i][j])){
							// Today's cell gets a bordered background and a second line holding
							// the today label in the week-title color.
							view.setBackgroundDrawable(BG_TODAY);
							String cont=thedaynum+"\n"+TODAYSTR;
							SpannableStringBuilder ssb=new SpannableStringBuilder(cont);
							int start=cont.indexOf(TODAYSTR);
							int end=start+TODAYSTR.length();
							ssb.setSpan(new ForegroundColorSpan(COLOR_TX_WEEK_TITLE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							view.setText(ssb);
						}
						
						// The filter runs after today's styling and before the marks, so a mark on
						// the same day sets the background and text color last.
						if(m_OnFilterDateListener != null){				
							Date d=null;
							try {d=m_Sf.parse(m_Dates[i][j]);}catch (ParseException e) {}

							if(d != null)m_OnFilterDateListener.onFilterDate(d, view);
						}
						
								
						if(m_DayBgColorMap.get(m_Dates[i][j])!=null)markspecialBGDate(m_Dates[i][j], view);
						day++;
					} else { // 存储下个月的日期数据
						// December rolls the trailing days over into January of the next year.
						if (m_CalendarMonth == 11) {
							m_Dates[i][j] = format(
									m_Calendarday.getYear() + 1, 0,
									nextMonthDay);
						} else {
							m_Dates[i][j] = format(
									m_Calendarday.getYear(),
									m_Calendarday.getMonth() + 1,
									nextMonthDay);
						}
						view.setText(Integer.toString(nextMonthDay));
						view.setTextColor(COLOR_TX_OTHER_MONTH_DAY);
						view.setTag(m_Dates[i][j]);
						markMonthFirst(m_Dates[i][j], view,2);
						setDefaultViewParentBg(view, j);
						if(m_DayBgColorMap.get(m_Dates[i][j])!=null)markspecialBGDate(m_Dates[i][j], view);
						++nextMonthDay;
					
					}
				}

			}
		}
	}
	private void setDefaultViewParentBg(View view,int col){
		// Columns 0 and 6 are Sunday and Saturday in the header and get the alternate background.
		if(col == 0 || 6==col)view.setBackgroundDrawable(BG_DAYSP);
		else view.setBackgroundDrawable(BG_DAY);
	}
	private void markspecialBGDate(String date,TextView view){
		MarkDateRes md=m_DayBgColorMap.get(date);
		if(md != null){
			// A mark's text, when it is not empty, replaces the cell text; the mark's colors are
			// always applied.
			if(!Misc.isEmpty(md.text))view.setText(md.text);
			markspecialBGDate(md.bgcolorId,md.textcoloId, view);
		}
	}
	private void markspecialBGDate(int bgcolor,int textcolor,TextView view){
		// Both values are used as color ints, not resource ids; the -1 default from the
		// three-argument addMarks is opaque white, 0xFFFFFFFF.
		view.setBackgroundColor(bgcolor);
		view.setTextColor(textcolor);
	}
	
	private void markMonthFirst(String date,TextView view,int value){
		// A date on the 1st shows a month label instead of a number. value is the offset from the
		// page month (0 previous, 1 current, 2 next), so adding it to the 0-based page month gives
		// a 1-based month; on a December page (11), 11 + 2 = 13 wraps to 1.
		String datestr[]=date.split("-");
		
		if(datestr[2].equals(MONTH_FIRST)){
			int month=m_CalendarMonth+value;
			if(month > 12)month=1;
			view.setText(month+"月");
			view.setTextColor(1==value?COLOR_TX_EVERYMONTH:COLOR_TX_OTHER_MONTH_DAY);
		}
	}
	
	
	private int getTodayMonthIndex() {
		 Calendar today=Calendar.getInstance();	
		 // Same index rule as Date-based pages: (2024 - 1900) * 12 + 2 = 1490 for March 2024.
		 int offset=(today.get(Calendar.YEAR)-1900)*12+today.get(Calendar.MONTH);
		 return offset;
	}
	
	
	
	
	public void addMarks(Date date, int bgcolorid, String showtext) {
		addMarks(date, bgcolorid, showtext, -1);
	}
	
	public void addMarks(Date date, int bgcolorid, String showtext, int textcolorid) {
		// The stored text is the day number, with showtext on a second line when it is not empty;
		// a mark appears only after the next draw, such as notifyChanged.
		MarkDateRes md=new MarkDateRes(date, date.getDate()+(Misc.isEmpty(showtext)?"":("\n"+showtext)), bgcolorid, textcolorid);
		addMarks(md);
	}
	
	public void addMarks(MarkDateRes mres){
		// A null mark is ignored; the date becomes its "yyyy-MM-dd" key, so the time of day plays
		// no part.
		if(mres != null)m_DayBgColorMap.put(format(mres.date), mres);
	}
	
	public void removeMarks(Date date){
		removeMarks(format(date));
	}
	public void removeMarks(String date){
		m_DayBgColorMap.remove(date);
	}
	
	public void removeAllMarks(){
		m_DayBgColorMap.clear();
	}
	
	public void notifyChanged(){
		// Nothing is redrawn until setPrimaryItem has recorded a page.
		if(m_CurrentCalendar != null){
			// The primary page is redrawn at once, and the other pager children 300 ms later.
			resetCalendarDate(m_CurrentCalendar);
			
			FrameLayout fl;
			LinearLayout pagerParent;
			for(int i=0;i < 3;i++){
				// Each pager child is the FrameLayout returned by onCreateView, with the month
				// page as its child 0.
				fl=(FrameLayout)m_ViewPager.getChildAt(i);
				pagerParent=(LinearLayout)fl.getChildAt(0);
				
				if(pagerParent != null && pagerParent != m_CurrentCalendar){		
					final LinearLayout lineparent=pagerParent;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							resetCalendarDate(lineparent);
						}
					}, 300);		
				}
			}
			
		}
	}
	
	private void resetCalendarDate(LinearLayout oneCalendar){
		// Decodes the page index from the keyed tag: 1490 gives year offset 124 and month 2. This
		// restores the shared fields before the redraw, since other pages' draws overwrite them.
		int realmonth=Misc.toInt(Misc.toString(oneCalendar.getTag(R.id.caleandarTag)));
		 m_CalendarYear = realmonth / 12;
		 m_CalendarMonth = realmonth % 12;
		 m_Calendarday = new Date(m_CalendarYear, m_CalendarMonth, 1);
		 setCalendarDate(oneCalendar);
	}
	
	private class CalendarPagerAdapter extends FragmentStatePagerAdapter {	
		 public CalendarPagerAdapter(FragmentManager fm) {
			   super(fm);    
			 }
			 @Override
			 public Fragment getItem(int position) {
			  // create is called on a throwaway instance and returns a new fragment that is bound
			  // to this view.
			  return new CalendarPagerFragment().create(CalendarView.this, position); 
			 }
			

			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {
				 Fragment f = (Fragment) object;     
			      ViewGroup vb = (ViewGroup) f.getView();
			      // Records the page inside the fragment's wrapper as the one notifyChanged
			      // redraws first; the fragment's view can still be null at this point.
			      if(vb != null)m_CurrentCalendar=(LinearLayout) vb.getChildAt(0);       
			}
			 @Override 
			 public int getCount() {
			  // One page for each month from January 1900 through December 2099.
			  return (YEAR_MAX-YEAR_MIN)*12;
			 } 
	}
	// The support library adds only public static fragment classes; the page draws through its
	// calendar view.
	public static class CalendarPagerFragment extends Fragment
	{

	    /**
	     * Key for the page index in the fragment arguments, which survive recreation; m_Owner does
	     * not.
	     */
	    public static final String ARG_PAGE = "page";
	    private int m_MonthIndex;
	    private CalendarView m_Owner;
	    public CalendarPagerFragment create(CalendarView owner, int monthIndex){
	    	CalendarPagerFragment fragment = new CalendarPagerFragment();
	    	fragment.m_Owner = owner;
	    	Bundle args = new Bundle();
	    	 args.putInt(ARG_PAGE, monthIndex);
	    	 fragment.setArguments(args);
	    	 return fragment;
	    }                                       
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	m_MonthIndex= this.getArguments().getInt(ARG_PAGE);
	    }
	    @Override
	    public View onCreateView(
	    LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	    {   
	    	// A page restored by the fragment manager has no owner yet; it takes the calendar view
	    	// that holds its pager.
	    	if(m_Owner == null && container != null && container.getParent() instanceof CalendarView)
	    		m_Owner = (CalendarView) container.getParent();
	    	if(m_Owner == null)return new FrameLayout(inflater.getContext());
	    	// Uses the static context and width of the enclosing class, because this nested class
	    	// is static.
	    	LinearLayout cl=new LinearLayout(m_Context);
	    	cl.setOrientation(LinearLayout.VERTICAL);
	    	cl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m_ClientWidth));
	    	
	    	// The shared drawing fields must be set before drawFrame, which reads them through
	    	// setCalendarDate; index 1490 gives offset 124 and month 2.
	    	m_Owner.m_CalendarYear =m_MonthIndex / 12;
	    	m_Owner.m_CalendarMonth = m_MonthIndex % 12;
	    	m_Owner.m_Calendarday = new Date(m_Owner.m_CalendarYear, m_Owner.m_CalendarMonth, 1);		
	    	// The plain tag is the 1-based month as text, which the cell click handler compares
	    	// against.
	    	cl.setTag(Misc.toString(m_Owner.m_CalendarMonth+1));	
	    	m_Owner.drawFrame(cl);
	    	// Older support libraries wrapped a fragment's view in a FrameLayout; setPrimaryItem and
	    	// notifyChanged find the page as that frame's child.
	    	FrameLayout frame = new FrameLayout(m_Context);
	    	frame.addView(cl);
	        return frame;   
	    }
	}

	/**
	 * 获取日期View
	 * 
	 * @param row
	 * @param col
	 * @param oneCalendar
	 * @return
	 */
	private TextView getDateView(int row, int col, LinearLayout oneCalendar) {
		// Child 2 of the page is the grid from drawFrame, with one LinearLayout per row.
		LinearLayout pa=(LinearLayout) oneCalendar.getChildAt(2);
		LinearLayout child = (LinearLayout) pa.getChildAt(row);
		return (TextView) child.getChildAt(col);
	}
	
	/**
	 * 获取月份View
	 * 
	 * @param calendar
	 * @return
	 */
	private TextView getMonthView(LinearLayout calendar) {
		// Child 0 is the title bar, and its only child is the title text.
		LinearLayout child = (LinearLayout) calendar.getChildAt(0);
		return (TextView) child.getChildAt(0);
	}

	/**
	 * 获取月份天数
	 * 
	 * @param year
	 * @param month
	 * @return
	 */
	private int getDateNum(int year, int month) {
		Calendar time = Calendar.getInstance();
		// clear leaves the day at 1, so getActualMaximum counts that month's days; (124, 1) gives
		// 29 for February 2024.
		time.clear();
		time.set(Calendar.YEAR, year + 1900);
		time.set(Calendar.MONTH, month);// 0-11
		return time.getActualMaximum(Calendar.DATE);
	}

	/**
	 * 格式化日期时间
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	private static String format(int year, int month, int day) {
		// Takes a Date-style year offset and a 0-based month: (124, 2, 5) gives "2024-03-05", the
		// key format shared by the tags, the marks and m_Sf.
		return new StringBuilder(addZero(year + 1900, 4)).append("-")
				.append(addZero(month + 1, 2)).append("-")
				.append(addZero(day, 2)).toString();
	}

	public static String format(Date date) {
		return format(date.getYear(), date.getMonth(), date.getDate());
	}

	/**
	 * 日期时间补零
	 * 
	 * @param i
	 * @param count
	 * @return
	 */
	private static String addZero(int i, int count) {
		// Left-pads with zeros: month 3 becomes "03", and a four-digit year is returned unchanged.
		if(count == 2){
			if (i < 10) {
				return "0" + i;
			}
		}else if(count == 4){
			if (i < 10) {
				return "000" + i;
			}
			if (i < 100 && i >10) {
				return "00" + i;
			}
			if (i < 1000 && i >100) {
				return "0" + i;
			}
		}
		return "" + i;
	}
	
	public OnDateClickListener getOnCalendarClickListener() {
		return m_OnDateClickListener;
	}
	public void setOnDateClickListener(
			OnDateClickListener onCalendarClickListener) {
		// Only one listener is kept; a new one replaces the old, and null stops taps from being
		// reported.
		m_OnDateClickListener = onCalendarClickListener;
	}
	
	public void setMonthTitlePre(String pre,boolean refresh){
		// The prefix appears before the year in every title; with refresh it is redrawn now,
		// otherwise only pages drawn later show it.
		m_PreTitle=Misc.toString(pre);
		if(refresh)notifyChanged();
	}
	private class MarkDateRes{
		final Date date;
		final String text;
		final int bgcolorId;
		final int textcoloId;
		
		public MarkDateRes(Date date, String text, int bgcolorId,
				int textcoloId) {
			super();
			this.date = date;
			this.text = text;
			this.bgcolorId = bgcolorId;
			this.textcoloId = textcoloId;
		}		
		
	}
	
	public interface OnFilterDateListener {
		/**
		 * Called during each draw for every cell of the page's own month, with the cell so it can
		 * be restyled.
		 */
		void onFilterDate(Date date, TextView view);
	}
	
	public interface OnDateClickListener {
		/**
		 * showMonth is the page's 1-based month, and currentMonth is the page layout that holds
		 * the tapped cell.
		 */
		void onCalendarClick(Date showDate,String dateFormat,int showMonth,LinearLayout currentMonth);
	}

}
