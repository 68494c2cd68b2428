/*
 * Click listener that shows the activity's managed dialog with the id fixed at construction, so
 * one class can open different dialogs.
 */
package com.norsato.chezhang.ui;

import android.view.View;

/**
 * 显示对对话框的事件
 *
 */
final class ShowDialogClickListener implements View.OnClickListener {

    ShowDialogClickListener(CoachRoutesActivity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    public final void onClick(View view) {
        activity.showDialog(dialogId);
    }

    final CoachRoutesActivity activity;
    private final int dialogId;
}
