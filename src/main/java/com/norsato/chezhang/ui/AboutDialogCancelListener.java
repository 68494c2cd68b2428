/*
 * Positive-button listener for a MessageDialog: pressing the button cancels whichever dialog the
 * callback receives, so one instance can serve any dialog.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 确认后关闭对话框
 *
 */
final class AboutDialogCancelListener implements MessageDialog.OnPositiveClickListener {

    AboutDialogCancelListener(AboutActivity activity) {
        this.activity = activity;
    }

    public final void onPositiveClick(View view, MessageDialog dialog) {
        dialog.cancel();
    }

    final AboutActivity activity;
}
