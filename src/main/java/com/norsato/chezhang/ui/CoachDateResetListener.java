/*
 * Negative-button listener that sets the order date view back to the activity's start date,
 * reaching it through the outer CoachListUpdater and its parent task.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 监听回退对话框的事件
 *
 */
final class CoachDateResetListener implements MessageDialog.OnNegativeClickListener {

    CoachDateResetListener(CoachListUpdater outer) {
        this.outer = outer;
    }

    public final void onNegativeClick(View view, MessageDialog dlg) {
        outer.parentTask.activity.order.dateView.setDate(outer.parentTask.activity.startDate);
    }

    final CoachListUpdater outer;
}
