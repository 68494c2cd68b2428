/*
 * Reloads the calendar on the departure or return date, chosen by the activity's isGo flag, then
 * plays the slide-left-in animation.
 */
package com.norsato.chezhang.ui;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norsato.chezhang.R;

/**
 * 更新筛选汽车票出发和返程的信息
 *
 */
final class DatePickSlideInTask implements Runnable {

    DatePickSlideInTask(DatePickActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.calendar.reload(activity.fragmentManager, activity.isGo ? activity.departDate : activity.backDate, true);
        Animation anima = AnimationUtils.loadAnimation(activity, R.anim.slide_left_in);
        // This 300 ms duration replaces whatever duration the animation resource declares.
        anima.setDuration(300);
        activity.calendar.startAnimation(anima);
    }

    final DatePickActivity activity;
}
