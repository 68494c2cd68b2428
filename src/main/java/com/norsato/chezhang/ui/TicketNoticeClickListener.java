/*
 * Click listener that shows a notice string given at construction, through the pager adapter's
 * activity, letting each ticket page show its own notice.
 */
package com.norsato.chezhang.ui;

import android.view.View;

/**
 * 显示点击通知信息事件
 *
 */
final class TicketNoticeClickListener implements View.OnClickListener {

    TicketNoticeClickListener(ElectronicTicketActivity.TicketPagerAdapter holder, String info) {
        this.holder = holder;
        notice = info;
    }

    public final void onClick(View v) {
        holder.activity.showmsg(notice);
    }

    final ElectronicTicketActivity.TicketPagerAdapter holder;
    private final String notice;
}
