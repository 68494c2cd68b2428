/*
 * Posts an empty what-3 message to the activity's handler; BigImageHandler uses that code to check
 * whether atMeView should be hidden.
 */
package com.norsato.chezhang.ui;

/**
 * @ 提示消息
 * 
 * 
 */
final class ChatTimerTask implements Runnable {

    ChatTimerTask(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.sendEmptyMessage(3);
    }

    final GroupChatActivity activity;
}
