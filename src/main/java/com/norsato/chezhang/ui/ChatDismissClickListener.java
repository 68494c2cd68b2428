/*
 * Click listener that removes the activity's managed dialog 2, so the next showDialog for that id
 * builds a fresh instance.
 */
package com.norsato.chezhang.ui;

import android.view.View;

/**
 * 点击后移除对话框
 * 
 * 
 */
final class ChatDismissClickListener implements View.OnClickListener {

    ChatDismissClickListener(GroupChatActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.removeDialog(2);
    }

    final GroupChatActivity activity;
}
