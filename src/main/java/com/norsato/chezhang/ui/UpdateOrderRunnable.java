/*
 * Refreshes the member's orders in the background for the mine screen. When the user is logged in
 * and online, it updates the orders and broadcasts "update_recommend", then posts the order dates
 * to the order view for display.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;

import com.norsato.chezhang.BuyApplication;

final class UpdateOrderRunnable implements Runnable {
    final MineActivity activity;

    UpdateOrderRunnable(MineActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.hasLogin()) {
            return;
        }
        try {
            if (!activity.hasNoNet()) {
                // 更新订单
                activity.member.updateOrders();
                // 刷新数据
                activity.sendBroadcast(new Intent(
                        "update_recommend"));
            }
            // Dates are read even when offline, so the bar still shows stored data. A null result
            // or a closing activity skips the post.
            int[] dates = activity.member.getOrderDates();
            if (dates == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.orderView.post(new OrderBarUpdateRunnable(
                    this, dates));
        } catch (Exception e) {
            BuyApplication.logger
                    .error("更新订单失", e);
        }
    }
}
