/*
 * Broadcast receiver that starts a RefreshChatTask for each broadcast and then unregisters itself.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 关注操作的刷新消息接收器
 * 
 * 
 */
final class GroupChatRefreshReceiver extends BroadcastReceiver {

    GroupChatRefreshReceiver(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.new RefreshChatTask().execute();
        // Unregistering a receiver that is not registered throws, so careRegistered is checked and
        // then reset to prevent a second unregister.
        if (activity.careRegistered) {
            activity.unregisterReceiver(this);
            activity.careRegistered = false;
        }
    }

    final GroupChatActivity activity;
}
