/*
 * Positive-button listener for the delete-passenger prompt: it starts the activity's
 * DeletePassengerTask with no arguments, then removes managed dialog 2.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 监听删除乘车人的确认事件
 * 
 * 
 */
final class DeletePassengerConfirmListener implements MessageDialog.OnPositiveClickListener {

    DeletePassengerConfirmListener(EditPassengerActivity activity) {
        this.activity = activity;
    }

    public final void onPositiveClick(View view, MessageDialog dialog) {
        // The task is created through the activity instance because it is an inner class that
        // needs that outer reference.
        activity.new DeletePassengerTask().execute(new String[0]);
        activity.removeDialog(2);
    }

    final EditPassengerActivity activity;
}
