/*
 * Click listener for route phone numbers. With several entries it shows the activity's dialog with
 * the given id; otherwise it dials the single number directly.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.app.AppUtil;

/**
 * 监听显示多条电话信息的点击事件
 *
 */
final class MultiRouteClickListener implements View.OnClickListener {

    MultiRouteClickListener(CoachRoutesActivity activity, String[] routes, int dialogId) {
        this.activity = activity;
        routeNames = routes;
        this.dialogId = dialogId;
    }

    public final void onClick(View view) {
        if (routeNames.length > 1) {
            activity.showDialog(dialogId);
        } else {
            // At least one entry is required, since index 0 is read whenever the length is not
            // above one.
            AppUtil.dialPhone(activity, routeNames[0]);
        }
    }

    final CoachRoutesActivity activity;
    private final String[] routeNames;
    private final int dialogId;
}
