/*
 * Redraws CoachActivity's calendar so that only the order's selected date is marked. It then shows
 * the calendar from today through the support fragment manager, hides the calendar panel and shows
 * the refund tip.
 */
package com.norsato.chezhang.ui;

import android.graphics.Color;
import android.view.View;

import java.util.Date;

/**
 * 刷新当前日期
 *
 */
final class CoachRefreshTask implements Runnable {

    CoachRefreshTask(CoachActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        // Clearing first stops earlier selections from staying marked.
        activity.calendarView.clearMarks();
        activity.calendarView.markDate(activity.order.dateView.getDate(), Color.parseColor("#54cfb6"), null);
        activity.calendarView.show(activity.getSupportFragmentManager(), new Date());
        activity.calendarPanel.setVisibility(View.GONE);
        activity.showRefundTip();
    }

    private final CoachActivity activity;
}
