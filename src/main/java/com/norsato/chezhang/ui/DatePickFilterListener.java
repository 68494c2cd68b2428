/*
 * Filter callback run for each calendar day. Dates that canbuy rejects are greyed out and made
 * unclickable; allowed dates keep the look the calendar gave them.
 */
package com.norsato.chezhang.ui;

import android.graphics.Color;
import android.widget.TextView;

import com.norsato.ui.app.CalendarView;

import java.util.Date;

/**
 * 附加筛选信息
 *
 */
final class DatePickFilterListener implements CalendarView.OnFilterDateListener {

    DatePickFilterListener(DatePickActivity activity) {
        this.activity = activity;
    }

    public final void onFilterDate(Date date, TextView view) {
        if (!activity.canbuy(date)) {
            view.setTextColor(Color.LTGRAY);
            view.setClickable(false);
        }
    }

    final DatePickActivity activity;
}
