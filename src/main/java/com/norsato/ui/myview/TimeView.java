/*
 * Hour-and-minute picker built from two ListViews whose adapters report Integer.MAX_VALUE rows and
 * map each position onto a short label array, so each list scrolls without end. Construction
 * inflates the layout, wires the buttons and lists, and fills hours 00 to 23 and minutes 00 to 59.
 * The first pre-draw pass measures the shade, works out the pixel offset that centers one row, and
 * scrolls both lists to the hour and minute read at construction. Scrolls that come to rest and
 * taps on rows all go through seletedItem, which stores the centered position in the adapter and
 * realigns the list; the enter button reports the values at those stored positions to
 * OnTimeSetListener.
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
 *  Desc : create Clock such Phone, display hour and minute, choose time
 */
public class TimeView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener,
		AdapterView.OnItemClickListener {

	// container children declare
	private ListView m_LvHour;
	private ListView m_LvMin;
	private View m_VShade;
	private View m_VCenterBar;
	// adapter
	private NumberAdapter m_HourAdapter;
	private NumberAdapter m_MinAdapter;

	// justify center bar position
	private int m_CenterBar = 0;
	/**
	 * Row height in pixels, used for every list row and for the center bar, so both constructors
	 * set it before init runs.
	 */
	private int m_ItemHeight = 0;
	private LayoutInflater m_Inflater;
	private View m_VTitle;
	private TextView m_TvTitle;
	private Button m_BtnEneter;
	private Button m_BtnCancel;
	private boolean m_HideTitle;
	private String m_Title;
	/**
	 * Guards onPreDraw so the centering math and the initial scroll to the current time happen
	 * only once.
	 */
	private boolean hasMeasured;

	private OnTimeSetListener m_TimesetListener;
	private Calendar m_Calendar;
	private String m_EnterText;
	private String m_CloseText;
	/**
	 * Number of rows above the centered row, added to the first visible position to find which row
	 * sits under the center bar.
	 */
	int m_ContainItemSize;
	private OnTimeViewCloseListener m_CloseListener;
	private DisplayMetrics m_MC;

	public TimeView(Context context) {
		super(context);
		m_MC = context.getResources().getDisplayMetrics();
		// The code-only constructor uses 45dp rows, while the XML constructor falls back to 40dp
		// when no size attribute is given.
		m_ItemHeight = PageHelp.dip2px(m_MC, 45); // default value

		init(context);
	}

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_MC = context.getResources().getDisplayMetrics();

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.timer);
		// Styleable indexes 0 to 4 are read as hide-title flag, title, row height, enter text and
		// close text.
		m_HideTitle = ta.getBoolean(0, false);
		m_Title = ta.getString(1);
		m_ItemHeight = // TODO use typedvalue params
		ta.getDimensionPixelSize(2, PageHelp.dip2px(m_MC, 40));
		m_EnterText = ta.getString(3);
		m_CloseText = ta.getString(4);
		ta.recycle();
		init(context);
	}

	private void init(Context context) {
		m_Calendar = Calendar.getInstance();
		m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// init whole view
		View view = m_Inflater.inflate(R.layout.timerview, null);
		addView(view);

		// center bar
		m_VCenterBar = (View) findViewById(R.id.v_centerbar);
		// The center bar is exactly one row tall and vertically centered, so it frames the row
		// that seletedItem aligns with m_CenterBar.
		FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, m_ItemHeight);
		ll.gravity = Gravity.CENTER_VERTICAL;
		m_VCenterBar.setLayoutParams(ll);

		// shade
		m_VShade = (View) findViewById(R.id.v_shade);
		ViewTreeObserver vto = m_VShade.getViewTreeObserver();
		// The shade's size is only known once layout has run, so the row-centering math waits for
		// the pre-draw callback.
		vto.addOnPreDrawListener(this);

		// title
		m_VTitle = (View) findViewById(R.id.v_title);
		m_TvTitle = (TextView) findViewById(R.id.tv_title);
		if (m_HideTitle) {
			setTitleVisibleState(GONE);
		}
		if (!Misc.isEmpty(m_Title)) {
			setTitle(m_Title);
		}

		// title contains cancel and enter button
		m_BtnCancel = (Button) findViewById(R.id.btn_cancel);
		if (!Misc.isEmpty(m_CloseText)) {
			setCloseButtonText(m_CloseText);
		}
		m_BtnCancel.setOnClickListener(this);
		m_BtnEneter = (Button) findViewById(R.id.btn_enter);
		if (!Misc.isEmpty(m_EnterText)) {
			setEnterButtonText(m_EnterText);
		}
		m_BtnEneter.setOnClickListener(this);

		// list view
		m_LvHour = (ListView) findViewById(R.id.lv_hour);
		m_LvHour.setScrollbarFadingEnabled(true);
		m_LvMin = (ListView) findViewById(R.id.lv_min);
		m_LvMin.setScrollbarFadingEnabled(true);
		m_HourAdapter = new NumberAdapter();
		m_MinAdapter = new NumberAdapter();
		m_LvMin.setAdapter(m_MinAdapter);
		m_LvHour.setAdapter(m_HourAdapter);
		m_LvHour.setOnScrollListener(m_Scroll);
		m_LvMin.setOnScrollListener(m_Scroll);
		m_LvHour.setOnItemClickListener(this);
		m_LvMin.setOnItemClickListener(this);

		setDefaultData();
	}

	private void setDefaultData() {
		setHourData(getArrayData(0, 23));
		setMinData(getArrayData(0, 59));
	}

	public void setHour(int hour) {
		int hourlenth = m_HourAdapter.data.length;
		if (hourlenth == 24) {
			// Runs only when the hour list holds exactly 24 labels; the position is offset from a
			// row showing index 0, so for example hour 9 lands on a row showing data[9], "09".
			int actualhour = getMiddlePoi(m_LvHour, hourlenth) + hour;
			seletedItem(m_LvHour, actualhour);
		}
	}

	public void setMinute(int minute) {
		int hourlenth = m_MinAdapter.data.length;
		// Same scheme as setHour, but requires exactly 60 minute labels.
		if (hourlenth == 60) {
			int actualhour = getMiddlePoi(m_LvMin, hourlenth) + minute;
			seletedItem(m_LvMin, actualhour);
		}
	}

	public void setTitle(String title) {
		m_TvTitle.setText(title);
	}

	public void setTitle(Date date) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日");
		setTitle(sf.format(date));
	}

	public void setHourData(String[] hours) {
		m_HourAdapter.setData(hours);
		// getMiddlePoi also scrolls the list, so replacing the data recenters it on the first
		// label; if setData ignored an empty or null array, the previous labels' length is used.
		m_HourAdapter.seletedItem = getMiddlePoi(m_LvHour, m_HourAdapter.data.length);
		m_HourAdapter.temItem = m_HourAdapter.seletedItem;
	}

	public void setHourData(int from, int to) {
		setHourData(getArrayData(from, to));
	}

	public void setTitleVisibleState(int state) {
		m_VTitle.setVisibility(state);
	}

	public void setMinData(String[] minutes) {
		m_MinAdapter.setData(minutes);
		m_MinAdapter.seletedItem = getMiddlePoi(m_LvMin, m_MinAdapter.data.length);
		m_MinAdapter.temItem = m_MinAdapter.seletedItem;
	}

	public void setMinData(int from, int to) {
		setMinData(getArrayData(from, to));
	}

	private class NumberAdapter extends BaseAdapter {
		private String[] data = {};
		private int seletedItem;
		private int temItem;

		public void setData(String[] data) {
			if (data != null && data.length > 0) {
				this.data = data;
			}
		}

		@Override
		public int getCount() {
			// Reporting Integer.MAX_VALUE rows makes the list effectively endless; rows repeat the
			// labels through position modulo data length.
			return (int) Integer.MAX_VALUE;
		}

		@Override
		public Integer getItem(int position) {
			// Converts the label at the wrapped position back to an int, which is what onClick
			// passes to the listener.
			return Misc.toInt(data[position % data.length], 0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			TextView tv;
			if (cv == null) {
				cv = m_Inflater.inflate(R.layout.timerview_item, null);
				AbsListView.LayoutParams ll = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, m_ItemHeight);
				cv.setLayoutParams(ll);
				tv = (TextView) cv;
				cv.setTag(tv);
			} else {
				tv = (TextView) cv.getTag();
			}

			// set size
			boolean isseleted = position == seletedItem;
			// The row at seletedItem is drawn at 20sp and every other row at 16sp.
			tv.setTextSize(isseleted ? 20 : 16);
			// set value
			tv.setText(data[position % data.length]);
			return cv;
		}
	}

	public void setOnTimeSetListener(OnTimeSetListener listener) {
		this.m_TimesetListener = listener;
	}

	public interface OnTimeSetListener {
		public void onTimeSet(int hour, int minute);
	}

	private int getMiddlePoi(ListView lv, int datasize) {
		int size = lv.getAdapter().getCount();
		// With Integer.MAX_VALUE rows, size/2-1 is 1073741822; for 24 hours the remainder is 14,
		// giving 1073741808, and for 60 minutes the remainder is 2, giving 1073741820, and both
		// are multiples of the data size.
		int mid = (size / 2 - 1) % datasize;
		mid = mid == 0 ? 0 : mid;
		// position near the middle of the endless list whose value index is 0
		int mid1 = size / 2 - 1 - mid;
		// Side effect: the list is scrolled to that row and the adapter's selection is updated
		// before the position is returned.
		seletedItem(lv, mid1);
		return mid1;
	}

	void seletedItem(View view, int index) {
		// The target list is chosen by identity, so any view other than the hour list is treated
		// as the minute list.
		boolean isHour = view == m_LvHour;
		ListView lv = isHour ? m_LvHour : m_LvMin;
		NumberAdapter ad = isHour ? m_HourAdapter : m_MinAdapter;
		// A negative index keeps the previous selection; temItem is then synced so onClick reads
		// the committed position.
		ad.seletedItem = index > -1 ? index : ad.seletedItem;
		ad.temItem = ad.seletedItem;
		ad.notifyDataSetChanged();
		// Places the row m_CenterBar pixels from the top, which puts it under the center bar once
		// onPreDraw has measured the shade.
		lv.setSelectionFromTop(index, m_CenterBar);
	}

	private AbsListView.OnScrollListener m_Scroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// When a scroll stops, the row under the center bar is the first visible one plus
				// the rows above center; with m_ContainItemSize 2 and first visible 100, row 102
				// is selected and snapped into place.
				int index = view.getFirstVisiblePosition() + m_ContainItemSize;
				seletedItem(view, index);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private String[] getArrayData(int from, int to) {
		// For 0 to 23 this gives 24 labels; a range where to is from-1 gives an empty array, which
		// NumberAdapter.setData ignores.
		int length = to - from + 1;
		String[] data = new String[length];
		for (int i = 0; i < data.length; i++) {
			int num = i + from;
			// Single-digit values get a leading zero, so 5 becomes "05".
			data[i] = num < 10 ? "0" + num : Misc.toString(num);
		}
		return data;
	}

	@Override
	public void onClick(View v) {
		// Enter reports the values at each adapter's temItem; either button does nothing while its
		// listener is unset.
		if (m_BtnEneter == v && m_TimesetListener != null) {
			int hour = m_HourAdapter.getItem(m_HourAdapter.temItem);
			int minute = m_MinAdapter.getItem(m_MinAdapter.temItem);
			m_TimesetListener.onTimeSet(hour, minute);
		} else if (m_BtnCancel == v && m_CloseListener != null) {
			m_CloseListener.onClose();
		}
	}

	public void setCloseButtonText(String text) {
		m_BtnCancel.setText(text);
	}

	public void setEnterButtonText(String text) {
		m_BtnEneter.setText(text);
	}

	@Override
	public boolean onPreDraw() {
		if (!hasMeasured) {
			int shadeheight = m_VShade.getMeasuredHeight();
			// This is the top offset that centers one row in the shade. For a 300px shade and 60px
			// rows it is (300-60)/2 = 120, and rows above the centered one = ceil(120/60.0) = 2.
			m_CenterBar = (int) Math.round((shadeheight - m_ItemHeight) / 2.0);
			// Continuing the example, rows above the centered one = ceil(120/60.0) = 2.
			m_ContainItemSize = (int) Math.ceil((double) m_CenterBar / m_ItemHeight);
			hasMeasured = true;
			// Now that m_CenterBar is known, both lists are realigned so their center rows sit
			// under the bar.
			m_MinAdapter.seletedItem = getMiddlePoi(m_LvMin, m_MinAdapter.data.length);
			m_MinAdapter.temItem = m_MinAdapter.seletedItem;
			m_HourAdapter.seletedItem = getMiddlePoi(m_LvHour, m_HourAdapter.data.length);
			m_HourAdapter.temItem = m_HourAdapter.seletedItem;

			// Uses the 24-hour field, matching the 00 to 23 labels; this only moves the list when
			// the default 24 and 60 label sets are in place.
			setHour(m_Calendar.get(Calendar.HOUR_OF_DAY));
			setMinute(m_Calendar.get(Calendar.MINUTE));
		}
		// Returning true lets the current draw go ahead.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView) parent;
		NumberAdapter na = (NumberAdapter) lv.getAdapter();
		// A tap moves the selection by exactly one row toward the tapped row, however far away it
		// is; tapping the centered row does nothing.
		int diff = position - na.seletedItem;
		if (diff < 0) {
			seletedItem(lv, na.seletedItem - 1);
		} else if (diff > 0) {
			seletedItem(lv, na.seletedItem + 1);
		}
	}

	public void setOnCloseListener(OnTimeViewCloseListener listener) {
		this.m_CloseListener = listener;
	}

	public interface OnTimeViewCloseListener {
		public void onClose();
	}
}
