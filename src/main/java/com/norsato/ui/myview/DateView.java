/*
 * Scrolling date picker of three ListViews (year, month, day) whose adapters report
 * Integer.MAX_VALUE rows and read their strings by position modulo their count, so each column
 * wraps endlessly. One Calendar holds the date: a year or month pick writes into it, clamps the
 * old day to the new month's length and rebuilds the day column, while a day pick sets only the
 * day. Picks come from scroll stops, from taps on another row, and from setDestPoi, which places a
 * column on its curValue. After the first layout, onPreDraw derives the centre-bar offset and
 * re-centres all columns; the enter and cancel buttons notify the two listeners.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期选择器
 */
public class DateView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, AdapterView.OnItemClickListener {
    /**
     * Year, month and day columns; seletedItem tells them apart by identity to decide whether a
     * pick changes the year, the month or only the day.
     */
    private ListView m_LvYear, m_LvMonth, m_LvDate;
    private NumberAdapter m_YearAdapter, m_MonthAdapter, m_DateAdapter;
    private View m_VCenterBar, m_VShade, m_VTitle;
    private TextView m_TvTitle;
    private Button m_BtnCancel, m_BtnEneter;
    private LayoutInflater m_Inflater;
    //中间的线,默认当然是0了
    private int m_CenterBar = 0;

    /**
     * Receives the picked date when the enter button is clicked; while null, the click does
     * nothing.
     */
    private OnTimeSetListener m_TimesetListener;

    /**
     * Called on the cancel button; while null, the click does nothing.
     */
    private OnDateViewCloseListener m_CloseListener;
    //选中项,可根据item高度以及阴影空间高度计算几项被包含，两边的项不选中
    private int m_ContainItemSize;
    //每项高度
    private int m_ItemHeight = 0;
    //最小年份
    private final int MINYEAR = 1900;
    // 最大年份
    private final int MAXYEAR = 2100;
    //true 表示空间已经测量，不让再调用该界面
    private boolean m_HasMeasured;

    /**
     * 日历对象
     */
    private Calendar m_Cl;
    /**
     * 滚动监听, 滚动停止时选中项为线正中间
     */
    private AbsListView.OnScrollListener m_Scroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                    // When scrolling stops, the row under the centre bar is taken to be
                    // m_ContainItemSize rows below the first visible one, and seletedItem snaps
                    // the list so that row sits exactly at the bar.
                    int index = view.getFirstVisiblePosition() + m_ContainItemSize;
                    seletedItem((ListView) view, index);
                }
                break;

                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };


    /**
     * Code-only constructor: no title, button texts or hidden-title flag, and rows are 45 dp tall;
     * m_MC must be read before dip2px uses it.
     */
    public DateView(Context context) {
        super(context);
        m_MC = context.getResources().getDisplayMetrics();
        m_ItemHeight = PageHelp.dip2px(m_MC, 45);
        init(context);
    }

    /**
     * Reads the timer attributes by index: hide-title flag, title, row height (40 dp if absent),
     * enter text and close text; they must be stored before init, which applies them.
     */
    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_MC = context.getResources().getDisplayMetrics();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.timer);
        m_HideTitle = ta.getBoolean(0, false);
        m_Title = ta.getString(1);
        m_ItemHeight = ta.getDimensionPixelSize(2, PageHelp.dip2px(m_MC, 40));
        m_EnterText = ta.getString(3);
        m_CloseText = ta.getString(4);
        ta.recycle();
        init(context);
    }

    /**
     * Builds the child views, wires the listeners and fills the three columns; the centre offset
     * is still 0 here, so this first positioning is redone in onPreDraw.
     */
    private void init(Context context) {
        m_Cl = Calendar.getInstance();
        m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = m_Inflater.inflate(R.layout.dateview, null);
        addView(view);

        m_VCenterBar = findViewById(R.id.v_centerbar);
        // The bar is one row tall, the same height getView gives every list row, and is centred
        // vertically.
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                m_ItemHeight);
        ll.gravity = Gravity.CENTER_VERTICAL;
        m_VCenterBar.setLayoutParams(ll);

        m_VShade = findViewById(R.id.v_shade);
        ViewTreeObserver vto = m_VShade.getViewTreeObserver();
        // Measuring is deferred to onPreDraw because the shade's height is only known after
        // layout.
        vto.addOnPreDrawListener(this);

        m_VTitle = findViewById(R.id.v_title);
        m_TvTitle = (TextView) findViewById(R.id.tv_title);

        if (m_HideTitle)
            setTitleVisibleState(View.GONE);

        if (!Misc.isEmpty(m_Title))
            setTitle(m_Title);

        m_BtnCancel = (Button) findViewById(R.id.btn_cancel);

        if (!Misc.isEmpty(m_CloseText))
            setCloseButtonText(m_CloseText);

        m_BtnCancel.setOnClickListener(this);
        m_BtnEneter = (Button) findViewById(R.id.btn_enter);

        if (!Misc.isEmpty(m_EnterText))
            setEnterButtonText(m_EnterText);

        m_BtnEneter.setOnClickListener(this);

        m_LvYear = (ListView) findViewById(R.id.lv_year);
        m_LvYear.setScrollbarFadingEnabled(true);
        m_LvMonth = (ListView) findViewById(R.id.lv_month);
        m_LvMonth.setScrollbarFadingEnabled(true);
        m_LvDate = (ListView) findViewById(R.id.lv_date);
        m_LvDate.setScrollbarFadingEnabled(true);

        m_YearAdapter = new NumberAdapter();
        m_MonthAdapter = new NumberAdapter();
        m_DateAdapter = new NumberAdapter();

        m_LvYear.setAdapter(m_YearAdapter);
        m_LvMonth.setAdapter(m_MonthAdapter);
        m_LvDate.setAdapter(m_DateAdapter);

        m_LvYear.setOnScrollListener(m_Scroll);
        m_LvMonth.setOnScrollListener(m_Scroll);
        m_LvDate.setOnScrollListener(m_Scroll);

        m_LvYear.setOnItemClickListener(this);
        m_LvMonth.setOnItemClickListener(this);
        m_LvDate.setOnItemClickListener(this);

        setDefaultData();
    }

    /**
     * Fills only columns that are still empty, so setCalendar can call it without replacing data
     * the caller supplied.
     */
    private void setDefaultData() {
        if (m_YearAdapter.data.length == 0) {
            setYearData(MINYEAR, MAXYEAR);
        }

        if (m_MonthAdapter.data.length == 0)
            setMonthData(1, 12);

        // By this point the day column is usually filled already, because positioning the year and
        // month columns goes through seletedItem, which rebuilds the day column.
        if (m_DateAdapter.data.length == 0)
            setDateData(1, m_Cl.getActualMaximum(Calendar.DATE), -1);
    }

    /**
     * Returns the live calendar that each selection updates, not a copy.
     */
    public Calendar getCalendar() {
        return m_Cl;
    }

    /**
     * The given calendar is kept and mutated by later picks. Re-applying the current year and
     * month arrays recomputes their curValue from it and repositions both columns; the month pick
     * then rebuilds the day column with the clamped day. A null argument is ignored.
     */
    public void setCalendar(Calendar calendar) {
        if (calendar != null) {
            m_Cl = calendar;
            setDefaultData();
            setYearData(m_YearAdapter.data);
            setMonthData(m_MonthAdapter.data);
        }
    }

    /**
     * 设置标题名称
     *
     * @param title
     */
    public void setTitle(String title) {
        m_TvTitle.setText(title);
    }

    /**
     * 设置标题，用yyyy年MM月dd日格式
     *
     * @param date
     */
    public void setTitle(Date date) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日");
        setTitle(sf.format(date));
    }

    /**
     * 设置年
     *
     * @param years
     */
    public void setYearData(String[] years) {
        // curValue is an index into data, counted from the first year in the list. For example,
        // 2024 in a list starting at 1900 gives index 124.
        m_YearAdapter.setData(years);
        // Computed after setData so getItem(0) reads the new first year; the calendar's year is
        // assumed to lie within the list.
        m_YearAdapter.curValue = m_Cl.get(Calendar.YEAR) - m_YearAdapter.getItem(0);
        setDestPoi(m_LvYear);
    }

    /**
     * 设置年份选项,从最小到最大,都要传进来
     *
     * @param from 起始年份
     * @param to   到哪一年，如2005
     */
    public void setYearData(int from, int to) {
        setYearData(getArrayData(from, to));
    }

    /**
     * 设置月份
     *
     * @param months
     */
    public void setMonthData(String[] months) {
        // Calendar months are zero-based, so this index fits a list that begins at month 1: March
        // gives 2, which points at "03".
        m_MonthAdapter.curValue = m_Cl.get(Calendar.MONTH);
        m_MonthAdapter.setData(months);
        setDestPoi(m_LvMonth);
    }

    /**
     * 设置月份
     *
     * @param from 起始月份
     * @param to   到哪月 ，如12
     */
    public void setMonthData(int from, int to) {
        setMonthData(getArrayData(from, to));
    }

    /**
     * 设置号，它依赖于当前年和当前月，所以不能单独使用
     *
     * @param dates
     */
    public void setDateData(String[] dates, int curvalue) {
        // -1 asks for the calendar's own day made zero-based; any other value is taken as an index
        // into dates already.
        if (-1 == curvalue) {
            m_DateAdapter.curValue = m_Cl.get(Calendar.DATE) - 1;
        } else
            m_DateAdapter.curValue = curvalue;

        m_DateAdapter.setData(dates);
        setDestPoi(m_LvDate);
    }

    /**
     * 设置号，它依赖于当前年和当前月，所以不能单独使用
     *
     * @param from 起始号数
     * @param to   结束号数 取决于每月的天数
     */
    public void setDateData(int from, int to, int curvalue) {
        setDateData(getArrayData(from, to), curvalue);
    }

    /**
     * 显示，隐藏标题
     *
     * @param state
     */
    public void setTitleVisibleState(int state) {
        m_VTitle.setVisibility(state);
    }

    /**
     * 设置确定事件
     *
     * @param listener
     */
    public void setOnDateSetListener(OnTimeSetListener listener) {
        m_TimesetListener = listener;
    }

    /**
     * 设置关闭事件
     *
     * @param listener
     */
    public void setOnCloseListener(OnDateViewCloseListener listener) {
        m_CloseListener = listener;
    }

    private DisplayMetrics m_MC;

    //将选中项定位到列表中部对应当前值的位置
    private void setDestPoi(ListView... lvs) {
        for (ListView lv : lvs) {
            NumberAdapter ad = (NumberAdapter) lv.getAdapter();
            //count值很大恒定就简单了
            int size = lv.getAdapter().getCount();
            int datasize = ad.data.length;
            //这里应该为偶数或者基数，不过滚动项是奇数
            int mid = (size / 2 - 1) % datasize;
            if (mid == 0)
                mid = 0;
            //最大值基本也是2的倍数，减去mid不可能为负数,加上所有的倍数的总和然后取余数目就为当前要选择的项
            int mid1 = 1073741822 - mid + ad.curValue;

            seletedItem(lv, mid1);
            ad.seldItem = mid1;
            ad.temItem = ad.seldItem;
        }
    }

    /**
     * 日期项
     *
     * @param index 索引
     */
    private void seletedItem(ListView lv, int index) {
        // seldItem drives the larger text in getView and temItem is what onClick reads, so both
        // follow each pick; notifyDataSetChanged redraws the text sizes.
        NumberAdapter ad = (NumberAdapter) lv.getAdapter();

        ad.seldItem = (index > -1 ? index : ad.seldItem);
        ad.temItem = ad.seldItem;
        ad.notifyDataSetChanged();

        // Puts the row's top at m_CenterBar, level with the centre bar.
        lv.setSelectionFromTop(index, m_CenterBar);

        if (lv == m_LvYear) {
            // Year pick: remember the old day and move to day 1 of the new year, so a day past the
            // month's end, such as 29 February into a non-leap year, cannot roll into the next
            // month before the month length is read.
            int lastdate = m_Cl.get(Calendar.DATE);
            m_Cl.set(Calendar.YEAR, ad.getItem(index));
            m_Cl.set(Calendar.DATE, 1);

            //选择年时，会影响天数。
            int maxdate = m_Cl.getActualMaximum(Calendar.DATE);
            lastdate = (lastdate > maxdate ? maxdate : lastdate);
            //lastdate从0开始的
            --lastdate;

            // Rebuilding the day column re-enters seletedItem for the day list, which writes the
            // clamped day back into m_Cl.
            setDateData(1, m_Cl.getActualMaximum(Calendar.DATE), lastdate);
        } else if (lv == m_LvMonth) {
            int lastdate = m_Cl.get(Calendar.DATE);
            // Calendar.JANUARY is 0, so row value 3 becomes month 2.
            int month = Calendar.JANUARY + (ad.getItem(index) - 1);

            // Day 1 is set before the month, so 31 March moving to February 2023 gives maxdate 28,
            // lastdate 28, index 27, and the day list opens on 28.
            m_Cl.set(Calendar.DATE, 1);
            m_Cl.set(Calendar.MONTH, month);
            //选择月，影响天数，年份也包括吧
            int maxdate = m_Cl.getActualMaximum(Calendar.DATE);
            lastdate = (lastdate > maxdate ? maxdate : lastdate);
            --lastdate;

            setDateData(1, m_Cl.getActualMaximum(Calendar.DATE), lastdate);
        } else
            m_Cl.set(Calendar.DATE, ad.getItem(index));
    }

    /**
     * Inclusive range as strings, zero-padded below 10: 1 to 12 gives "01" to "12". to must be at
     * least from - 1; from = to + 1 gives an empty array, which setData ignores, and anything
     * smaller is a negative array size.
     */
    private String[] getArrayData(int from, int to) {
        int length = to - from + 1;
        String[] data = new String[length];

        for (int i = 0; i < data.length; i++) {
            int num = i + from;
            data[i] = num < 10 ? "0" + num : Misc.toString(num);
        }

        return data;
    }

    /**
     * Backs one column as an endless list that reads data at position modulo its length.
     */
    private class NumberAdapter extends BaseAdapter {
        //当前选中项的位置
        private int seldItem;
        //缓存当前选择项
        private int temItem;
        /**
         * Starts empty so setDefaultData can spot an unset column; setData stores only non-null,
         * non-empty arrays, so once filled the modulo in getItem and getView always has a non-zero
         * divisor.
         */
        private String[] data = new String[0];
        //当前值在数据中的下标
        private int curValue;

        public void setData(String[] data) {
            if (data != null && data.length > 0) {
                this.data = data;
                notifyDataSetChanged();
            }
        }

        //设置为最大
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        //返回该位置对应的数值
        @Override
        public Integer getItem(int position) {
            // Position 1073741824 in a 12-entry list reads data[4], converted to an int.
            return Misc.toInt(data[position % data.length], 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            TextView tv;
            // A row is inflated only when no recycled view is offered; the row is itself the
            // TextView and is stored as its own tag.
            if (cv == null) {
                cv = m_Inflater.inflate(R.layout.timerview_item, null);
                //这里似乎只有matchparent才行
                AbsListView.LayoutParams ll = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, m_ItemHeight);
                cv.setLayoutParams(ll);

                tv = (TextView) cv;
                cv.setTag(tv);
            } else
                tv = (TextView) cv.getTag();

            // Only the row at seldItem is drawn at 20 sp, every other row at 16 sp.
            boolean isseleted = (position == seldItem);
            tv.setTextSize(isseleted ? 20 : 16);
            tv.setText(data[position % data.length]);

            return cv;
        }

    }

    public interface OnTimeSetListener {
        /**
         * 日期set时被调用
         *
         * @param year         年
         * @param monthOfYear  月系从0开始的
         * @param dayOfMonth   日
         */
        public void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    public interface OnDateViewCloseListener {
        public void onClose();
    }

    public void setCloseButtonText(String text) {
        m_BtnCancel.setText(text);
    }

    public void setEnterButtonText(String text) {
        m_BtnEneter.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Reads temItem, the last pick of each column, and subtracts 1 from the month row value so
        // the listener gets a zero-based month.
        if (m_BtnEneter == v) {
            if (m_TimesetListener != null) {
                int year = m_YearAdapter.getItem(m_YearAdapter.temItem);
                int month = m_MonthAdapter.getItem(m_MonthAdapter.temItem);
                int date = m_DateAdapter.getItem(m_DateAdapter.temItem);
                m_TimesetListener.onDateSet(year, month - 1, date);
            }
        } else if (m_BtnCancel == v) {
            if (m_CloseListener != null)
                m_CloseListener.onClose();
        }
    }

    private String m_EnterText;
    private String m_CloseText;
    private boolean m_HideTitle;
    private String m_Title;

    @Override
    public boolean onPreDraw() {
        // onPreDraw runs before every frame and the listener stays registered, so the flag makes
        // measuring and repositioning happen once; returning true lets each draw proceed.
        if (m_HasMeasured == true) {
            return true;
        }

        int shadeheight = m_VShade.getMeasuredHeight();
        //这个是centerbar的top值，所以居中要出score半个
        m_CenterBar = (int) Math.round((shadeheight - m_ItemHeight) / 2.0);
        // Rows above the centered one, a part row at the top included.
        m_ContainItemSize = (int) Math.ceil((double) m_CenterBar / m_ItemHeight);
        m_HasMeasured = true;

        // init positioned the columns with m_CenterBar still 0; this places them again against the
        // real bar offset.
        setDestPoi(m_LvYear, m_LvMonth, m_LvDate);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView lv = (ListView) parent;
        NumberAdapter na = (NumberAdapter) lv.getAdapter();

        // A tap moves the selection one row toward the tapped row however far away it is; a tap on
        // the selected row does nothing.
        int diff = position - na.seldItem;
        //防止布局变动项在中间闪动
        if (diff < 0)
            seletedItem(lv, na.seldItem - 1);
        else if (diff > 0)
            seletedItem(lv, na.seldItem + 1);
    }
}
