/*
 * Cancel listener for a GroupChatActivity dialog: it dismisses the dialog, then calls
 * cancelFullScreen on the activity.
 */
package com.norsato.chezhang.ui;

import android.content.DialogInterface;

/**
 * 监听全屏显示时消失的事件
 * 
 * 
 */
final class FullScreenCancelListener implements DialogInterface.OnCancelListener {

    FullScreenCancelListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        activity.cancelFullScreen();
    }

    final GroupChatActivity activity;
}
