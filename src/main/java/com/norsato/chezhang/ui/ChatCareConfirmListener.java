/*
 * Positive-button listener for the follow-community dialog: confirming calls the activity's care
 * method with the fixed argument 2.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 监听关注社群的对话框事件
 * 
 * 
 */
final class ChatCareConfirmListener implements MessageDialog.OnPositiveClickListener {

    ChatCareConfirmListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    public final void onPositiveClick(View view, MessageDialog dialog) {
        activity.care(2);
    }

    final GroupChatActivity activity;
}
