/*
 * Click listener bound at construction to one Dialog. A click cancels that dialog, so any cancel
 * listener registered on it also runs.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

/**
 * 点击按钮取消对话框
 * 
 * 
 */
final class ChatDialogCancelListener implements View.OnClickListener {

    ChatDialogCancelListener(GroupChatActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        dialog.cancel();
    }

    final GroupChatActivity activity;
    private final Dialog dialog;
}
