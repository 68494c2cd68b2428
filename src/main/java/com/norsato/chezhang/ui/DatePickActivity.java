/*
 * Lets the user pick a departure date, and optionally a return date, on a CalendarView and reports
 * the choice back to the caller. onCreate reads deptDate, backDate, isgo, hasTwo and fromclass
 * from the intent; a non-null backDate means a round trip, which shows the return radio button and
 * checks the round-trip box. Each calendar click updates whichever date the checked radio button
 * names, redraws the marks and calls ConfirmDate. ConfirmDate builds a result intent for the class
 * named by fromclass unless the return date is before departure. onClick handles the confirm
 * button, the round-trip toggle and moving the calendar to the selected date's month.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.ui.app.CalendarView;
import com.norsato.ui.app.PageHelp;
import com.norsato.util.DateHelper;

import java.util.Calendar;
import java.util.Date;

public class DatePickActivity extends FragmentBaseActivity implements View.OnClickListener {

	private ImageButton m_TvPick;


	private RadioButton m_RbGo;
	private RadioButton m_RbBack;
	private CheckBox m_CbTowCoach;

	private CalendarView m_Cv;
	/**
	 * Captured once when the activity is built; canbuy compares calendar dates against it.
	 */
	private Date m_Today;

	private String m_Fromclass;
	private Date m_DeptDate;
	private Date m_BackDate;
	// 判断当前选择是在去程还是在返程
	private boolean m_IsGo;

	private FragmentManager m_Fm;

	/**
	 * Mark colours read in onCreate: COL_MAIN for departure, COL_BACK for return, and COL_TWO when
	 * both fall on the same day.
	 */
	private int COL_MAIN;
	private int COL_BACK;
	private int COL_TWO;
	private Drawable GONORMAL;
	private boolean m_HasTow;

	public DatePickActivity() {
		m_Today = new Date();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datepick);
		// The header's right button doubles as the confirm button but is hidden just below, so the
		// result is normally set through ConfirmDate on each date click.
		m_VtitleRight = m_TvPick = (ImageButton) findViewById(R.id.v_headRight);
		m_TvPick.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_commit));
		initHeader(R.string.choosedate, true);
		m_TvPick.setVisibility(View.GONE);

		m_RbGo = (RadioButton) findViewById(R.id.rb_go);
		m_RbBack = (RadioButton) findViewById(R.id.rb_back);
		m_CbTowCoach = (CheckBox) findViewById(R.id.cb_towcoach);

		m_Res = getResources();
		m_Fm = getSupportFragmentManager();

		COL_MAIN = m_Res.getColor(R.color.main_color);
		COL_BACK = m_Res.getColor(R.color.col_importment_jade);
		COL_TWO = m_Res.getColor(R.color.col_importment_blue);

		GONORMAL = m_Res.getDrawable(R.drawable.style_check_date);

		final Intent data = getIntent();
		m_Fromclass = data.getStringExtra("fromclass");
		m_DeptDate = (Date) data.getSerializableExtra("deptDate");
		m_BackDate = (Date) data.getSerializableExtra("backDate");
		m_IsGo = data.getBooleanExtra("isgo", true);
		m_TvPick.setOnClickListener(this);
		m_RbGo.setOnClickListener(this);
		m_RbBack.setOnClickListener(this);
		m_CbTowCoach.setOnClickListener(this);
		m_Cv = (CalendarView) findViewById(R.id.calendarP);

		// Round trip is decided only by whether the caller passed a backDate.
		final boolean istwocoach = m_BackDate != null;
		m_HasTow = data.getBooleanExtra("hasTwo", false);
		if (m_IsGo && m_HasTow) {
			m_IsGo = true;
		}
		if (istwocoach) {
			m_RbBack.setVisibility(View.VISIBLE);

			m_RbGo.setBackgroundDrawable(GONORMAL);
			m_RbGo.setGravity(Gravity.CENTER);

			// Dates are compared through their formatted text so the time of day is ignored; a
			// same-day trip gets one combined mark instead of two.
			if (PageHelp.formatDate(m_BackDate).equals(PageHelp.formatDate(m_DeptDate))) {
				m_Cv.addMarks(m_DeptDate, COL_TWO, "去/返");
			} else {
				m_Cv.addMarks(m_BackDate, COL_BACK, "返程");
				m_Cv.addMarks(m_DeptDate, COL_MAIN, "去程");
			}

			m_RbGo.setText("出发时间" + parseDate(m_DeptDate, istwocoach));
			m_RbBack.setText("返程时间" + parseDate(m_BackDate, istwocoach));
		} else {
			m_RbGo.setBackgroundColor(Color.TRANSPARENT);
			m_RbGo.setText("出发时间" + parseDate(m_DeptDate, istwocoach));
			m_RbBack.setVisibility(View.GONE);
			// Keeps departure plus one day as the return date even though it is neither shown nor
			// marked in one-way mode.
			m_BackDate = getDefaultBackDate();

			m_Cv.addMarks(m_DeptDate, COL_MAIN, "去程");
		}

		// 如果当前站点不支持往返公交,隐藏往返选择
		if (!m_HasTow) {
			m_CbTowCoach.setVisibility(View.GONE);
		}

		// The box mirrors istwocoach even when it is hidden because hasTwo is false.
		m_CbTowCoach.setChecked(istwocoach);
		if (m_IsGo) {
			m_RbGo.setChecked(true);
		} else {
			m_RbBack.setChecked(true);
		}
		m_Cv.setOnDateClickListener(new CalendarView.OnDateClickListener() {
			@Override
			public void onCalendarClick(final Date date, final String dateFormat, final int curMon, final LinearLayout ll_calendar) {
				// The mode is read from the widgets at click time, so it follows any toggles made
				// since onCreate.
				final boolean istwocoach = m_CbTowCoach.isChecked();
				final boolean isGo = m_RbGo.isChecked();
				// All marks are cleared and rebuilt so the mark of a previously chosen date does
				// not remain.
				m_Cv.removeAllMarks();
				if (istwocoach) {
					// In a round trip only the date of the checked button changes; for example,
					// with return checked, clicking the 12th keeps departure and sets return to
					// the 12th.
					m_DeptDate = isGo ? date : m_DeptDate;
					m_BackDate = isGo ? m_BackDate : date;
					final String go = PageHelp.formatDate(m_DeptDate);
					final String back = PageHelp.formatDate(m_BackDate);
					if (go.equals(back)) {
						m_Cv.addMarks(m_BackDate, COL_TWO, "去/返");
					} else {
						m_Cv.addMarks(m_DeptDate, COL_MAIN, "去程");
						m_Cv.addMarks(m_BackDate, COL_BACK, "返程");
					}

					m_RbGo.setText("去程时间" + parseDate(m_DeptDate, istwocoach));
					m_RbBack.setText("返程时间" + parseDate(m_BackDate, istwocoach));
				} else {
					m_DeptDate = date;
					m_Cv.addMarks(date, COL_MAIN, "去程");
					m_RbGo.setText("去程时间" + parseDate(m_DeptDate, istwocoach));
				}
				m_Cv.notifyChanged();
				// Every click re-runs ConfirmDate, so the result intent is refreshed right away,
				// or a warning is shown if return falls before departure.
				ConfirmDate();
			}
		});

		m_Cv.OnFilterDateListener(new CalendarView.OnFilterDateListener() {
			@Override
			public void onFilterDate(final Date date, final TextView tv) {
				// 早于今天的日期不可点击
				if (!canbuy(date)) {
					// Dates failing canbuy are greyed and made unclickable as the calendar draws
					// them.
					tv.setTextColor(Color.LTGRAY);
					tv.setClickable(false);
				}
			}
		});

		// The calendar is shown and animated only after a 100 ms post on the header button,
		// opening on the departure date when m_IsGo is set and otherwise on the return date.
		m_VtitleRight.postDelayed(new Runnable() {
			public void run() {
				m_Cv.show(m_Fm, m_IsGo ? m_DeptDate : m_BackDate, true);
				final Animation anim = AnimationUtils.loadAnimation(DatePickActivity.this, R.anim.slide_left_in);
				anim.setDuration(300);
				m_Cv.startAnimation(anim);
			}
		}, 100);
	}

	private boolean canbuy(final Date d) {
		// m_Today holds the creation time, so today at midnight is before it; isToday keeps today
		// selectable. For example, with the screen opened at 10:00, today passes and yesterday
		// fails.
		return !d.before(m_Today) || DateUtils.isToday(d.getTime());
	}

	@SuppressWarnings("deprecation")
	private String parseDate(final Date date, final boolean isTwo) {
		// A round trip gets the formatted date plus weekday text computed from the day difference
		// to now; one way uses getDateText. Both start with two line breaks.
		return isTwo ? "\n\n" + PageHelp.formatDate(date) + "\n" + PageHelp.formatDateWeekDay(date, DateHelper.getDateDifference(date, new Date())) : "\n\n"
				+ PageHelp.getDateText(date, false);
	}

	private void ConfirmDate() {
		try {
			// Short-circuit evaluation means m_BackDate is read only in round-trip mode; a
			// same-day return passes because before is strict.
			if (m_CbTowCoach.isChecked() && m_BackDate.before(m_DeptDate)) {
				showmsg("返程日期应该在去程日期之后");
				return;
			} else {
				// The result targets the class named by fromclass; if that class cannot be loaded,
				// the error is logged and no result is set.
				final Intent intent = new Intent(this, Class.forName(m_Fromclass));
				intent.putExtra("deptDate", m_DeptDate);
				if (m_CbTowCoach.isChecked()) {
					// backDate is added only for a round trip, so its absence marks a one-way
					// choice.
					intent.putExtra("backDate", m_BackDate);
				}
				setResults(Activity.RESULT_OK, intent);
			}
		} catch (final ClassNotFoundException e) {
			BuyApplication._Logger.error(e.getMessage());
		}

	}

	@Override
	public void onClick(final View v) {
		if (m_TvPick == v) {
			ConfirmDate();
		} else if (m_CbTowCoach == v) {
			// When onClick fires, isChecked already reflects the new state of the box.
			final boolean istwocoach = m_CbTowCoach.isChecked();
			m_RbBack.setVisibility(istwocoach ? View.VISIBLE : View.GONE);
			m_RbGo.setText("出发时间" + parseDate(m_DeptDate, istwocoach));
			if (istwocoach) {
				m_RbGo.setBackgroundDrawable(GONORMAL);
				m_RbGo.setGravity(Gravity.CENTER);
				// Turning round trip on resets return to departure plus one day and adds its mark
				// without clearing the departure mark.
				m_BackDate = getDefaultBackDate();
				m_RbGo.setText("出发日期" + parseDate(m_DeptDate, istwocoach));
				m_RbBack.setText("返程日期" + parseDate(m_BackDate, istwocoach));
				m_Cv.addMarks(m_BackDate, COL_BACK, "返程");
				m_Cv.notifyChanged();
			} else {
				// Turning round trip off forces departure selection, removes the return mark and
				// clears m_BackDate.
				m_RbGo.setChecked(true);
				m_RbGo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				m_RbGo.setBackgroundColor(Color.TRANSPARENT);
				if (m_BackDate != null) {
					m_Cv.removeMarks(m_BackDate);
					m_Cv.notifyChanged();
				}
				m_BackDate = null;
			}
		} else {
			if (m_RbGo == v || m_RbBack == v) {
				if (m_CbTowCoach.isChecked()) {
					// The calendar moves only when the two dates fall in different months and the
					// tapped button is now checked; in the same month both are already visible.
					final boolean isSameMonth = m_DeptDate.getYear() == m_BackDate.getYear() && m_DeptDate.getMonth() == m_BackDate.getMonth();
					final boolean isgo = m_RbGo == v;
					final boolean needshow = isgo && m_RbGo.isChecked() || !isgo && m_RbBack.isChecked();
					if (!isSameMonth && needshow) {
						m_Cv.gotoMonth(isgo ? m_DeptDate : m_BackDate);
					}
				}
			}
		}
	}

	/**
	 * Calendar.add rolls over month and year, e.g. a 31 March departure gives 1 April.
	 */
	private Date getDefaultBackDate() {
		final Calendar cd = Calendar.getInstance();
		cd.setTime(m_DeptDate);
		cd.add(Calendar.DATE, 1);
		return cd.getTime();
	}
}
