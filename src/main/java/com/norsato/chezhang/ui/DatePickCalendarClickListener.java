/*
 * Handles a tap on a day in DatePickActivity's calendar. In two-way mode the tap replaces the
 * departure date or the return date, depending on which radio button is checked; otherwise it sets
 * only the departure date. The marks and radio labels are then redrawn and ConfirmDate is called.
 */
package com.norsato.chezhang.ui;

import android.widget.LinearLayout;

import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.CalendarView;

import java.util.Date;

final class DatePickCalendarClickListener implements CalendarView.OnCalendarClickListener {

    DatePickCalendarClickListener(DatePickActivity activity) {
        this.activity = activity;
    }

    public final void onCalendarClick(Date date, String label, int cellId, LinearLayout view) {

        boolean isBoth = activity.twoCoachCheck.isChecked();
        boolean isGo = activity.goRadio.isChecked();

        activity.calendar.clearMarks();

        if (isBoth) {
            // Only one date changes per tap: with go checked, departDate takes the tapped date and
            // backDate keeps its value, and the reverse when go is unchecked.
            activity.departDate = isGo ? date : activity.departDate;
            activity.backDate = isGo ? activity.backDate : date;
            // Dates are compared as AppUtil.formatDate strings rather than with Date.equals, so
            // values that format the same share one combined mark.
            if (AppUtil.formatDate(activity.departDate).equals(AppUtil.formatDate(activity.backDate))) {
                activity.calendar.markDate(activity.backDate, activity.departColor, "去/返");
            } else {
                activity.calendar.markDate(activity.departDate, activity.mainColor, "去程");
                activity.calendar.markDate(activity.backDate, activity.backColor, "返程");
            }
            activity.goRadio.setText("去程时间" + activity.parseDate(activity.departDate, isBoth));
            activity.backRadio.setText("返程时间" + activity.parseDate(activity.backDate, isBoth));
        } else {
            activity.departDate = date;
            activity.calendar.markDate(date, activity.mainColor, "去程");
            activity.goRadio.setText("去程时间" + activity.parseDate(activity.departDate, isBoth));
        }

        // notifyChanged comes after every markDate call, so it sees the final set of marks.
        activity.calendar.notifyChanged();
        activity.ConfirmDate();
    }

    final DatePickActivity activity;
}
