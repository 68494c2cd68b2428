/*
 * Shows a large QR code for the ticket currently on screen in the pager. The code is built from
 * the account's username and cached by phone number, so later taps on the same ticket reuse the
 * bitmap.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.norsato.chezhang.ticket.Account;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.QrCodeUtil;

/**
 * 单击显示大条码的点击事件
 *
 */
final class TicketBigCodeClickListener implements View.OnClickListener {

    TicketBigCodeClickListener(ElectronicTicketActivity.TicketPagerAdapter holder) {
        this.holder = holder;
    }

    public final void onClick(View v) {

        holder.activity.showLoading();
        // The account is the ticketList entry at the pager's current position.
        Account info = (Account) holder.ticketList.get(holder.activity.ticketPager.getCurrentItem());
        if (info != null) {
            String phone = info.getPhone();
            Bitmap bitMap = holder.activity.getCache(phone);
            if (bitMap != null) {
                holder.activity.showBigCode(bitMap);
            } else {
                bitMap = QrCodeUtil.createQrCode(StringUtil.toString(info.getUsername()).replace("null", ""));
                holder.activity.putCache(phone, bitMap);
                holder.activity.showBigCode(bitMap);
            }
            holder.activity.hideLoading();
            // The title uses a 1-based position; for example, pager item 0 is shown as 1.
            holder.activity.changeTitle(holder.activity.ticketPager.getCurrentItem() + 1);
        }
    }

    final ElectronicTicketActivity.TicketPagerAdapter holder;
}
