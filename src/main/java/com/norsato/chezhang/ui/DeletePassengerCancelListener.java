/*
 * Negative-button listener for the delete-passenger prompt. Removing managed dialog 2 discards it,
 * so the next showDialog(2) creates a new instance.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 监听删除乘车人的取消事件
 * 
 * 
 */
final class DeletePassengerCancelListener implements MessageDialog.OnNegativeClickListener {

    DeletePassengerCancelListener(EditPassengerActivity activity) {
        this.activity = activity;
    }

    public final void onNegativeClick(View view, MessageDialog dialog) {
        activity.removeDialog(2);
    }

    final EditPassengerActivity activity;
}
