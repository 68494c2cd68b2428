/*
 * Handles pushed chat messages while GroupChatActivity is running. A push for the session the
 * activity shows has its referenced object loaded into the chat. Any other push becomes a
 * notification that reopens GroupChatActivity for the pushed subject.
 */
package com.norsato.chezhang.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.chezhang.R;
import com.norsato.tern.ChatSession;
import com.norsato.tern.util.StringUtil;

/**
 * 接收推送的消息
 * 
 * 
 */
final class PushMessageReceiver extends BroadcastReceiver {

    PushMessageReceiver(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ChatSession session = ChatSession.find(activity.uniteId);
        String uniteId = StringUtil.toString(intent.getStringExtra("unite_id"));
        // The session is looked up by the activity's uniteId and compared with the unite_id extra,
        // so only pushes for the open session take this branch.
        if (session != null && uniteId.equals(session.getUniteId())) {
            String objectId = intent.getStringExtra("object_id");
            activity.new ObjectLoadTask(activity, null).execute(objectId);
        } else {
            String object = intent.getStringExtra("push_refrence");
            String unite = intent.getStringExtra("push_subject");
            String title = intent.getStringExtra("push_notice_title");
            String text = intent.getStringExtra("push_notice_content");
            Intent tmp = new Intent(activity, GroupChatActivity.class);
            // The new intent carries push_subject as unite_id and push_refrence as object, so the
            // reopened activity gets the pushed subject and reference.
            tmp.putExtra("unite_id", unite);
            tmp.putExtra("object", object);
            // Request code 10001 with FLAG_UPDATE_CURRENT keeps one pending intent and replaces
            // its extras with those of the latest push.
            PendingIntent pi = PendingIntent.getActivity(activity, 10001, tmp, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) activity.getApplication()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
            notification.setLatestEventInfo(activity, title, text, pi);
            // Cancelling id 10001 before notifying with the same id keeps at most one such
            // notification; FLAG_AUTO_CANCEL removes it when tapped.
            notificationManager.cancel(10001);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The pattern alternates wait and vibrate times in milliseconds, starting with a wait.
            notification.vibrate = new long[] { 300, 100, 300, 100, 300 };
            notificationManager.notify(10001, notification);
        }
    }

    final GroupChatActivity activity;
}
