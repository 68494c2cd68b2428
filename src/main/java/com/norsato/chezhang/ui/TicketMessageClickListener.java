/*
 * Click listener that shows a message fixed at construction, through the activity reached from the
 * pager adapter, so each page can carry its own text.
 */
package com.norsato.chezhang.ui;

import android.view.View;

/**
 * 点击显示信息
 *
 */
final class TicketMessageClickListener implements View.OnClickListener {

    TicketMessageClickListener(ElectronicTicketActivity.TicketPagerAdapter holder, String msg) {
        this.holder = holder;
        message = msg;
    }

    public final void onClick(View v) {
        holder.activity.showmsg(message);
    }

    final ElectronicTicketActivity.TicketPagerAdapter holder;
    private final String message;
}
