/*
 * Turns messages posted by the poll thread into either a wake-lock release or output the user
 * sees. A what of 8 is the 3-minute timeout: it clears the service's timeoutPending flag and
 * releases the wake lock. Any other message counts toward the service's pendingCount and carries a
 * PushMessage. Its subject, together with the class name of the front task's top activity, chooses
 * between a broadcast to the matching open screen and a status-bar notification. Rewards notify
 * under id 10004 and all other subjects share id 10001, so each new notice of those kinds replaces
 * the last.
 */
package com.norsato.chezhang.background;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.ui.GroupChatActivity;
import com.norsato.chezhang.ui.HelperActivity;
import com.norsato.chezhang.ui.RewardActivity;
import com.norsato.chezhang.ui.SystemMsgActivity;
import com.norsato.chezhang.ui.UserInfoActivity;

import java.util.List;

final class PushHandler extends Handler {
	
	final PushService service;
	
	PushHandler(PushService service) {
		this.service = service;
	}

    @Override
    public final void handleMessage(Message msg) {
        Notification notification;
        // 8：休眠锁超时
        if (8 == msg.what) {
            service.timeoutPending = false;
            service.releaseWakeLock();
            
        } else {
            // pendingCount rises before the null check, so a message carrying no PushMessage still
            // counts; SeeMsgReceiver resets it to zero.
            service.pendingCount++;
            PushMessage message = (PushMessage) msg.obj;
            if (null == message) {
                return;
            }

            // The class name of the top activity decides between a broadcast into the open screen
            // and a system notification. With no running task, cls is null and a notification is posted.
            activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE); 
            // getRunningTasks returns the most recent task first, so asking for one gives just the
            // front task.
            list = activityManager.getRunningTasks(1);
            cls = list.isEmpty() ? null : list.get(0).topActivity.getClassName();
            
            // Rewards always notify, whatever screen is open, and use their own id, so a reward
            // and another notice can both be shown. Subjects that match none of the branches
            // change nothing beyond pendingCount.
            if (message.matchesSubject(PushMessage.REWARD)) {
                String msg1 = message.getContent();
                String title = "噢耶，你的努力有回报哦";
                
                Intent intent = new Intent(service, RewardActivity.class).putExtra("needrefresh", true);
                // The request code matches the notification id, and FLAG_UPDATE_CURRENT makes an
                // existing matching PendingIntent take this intent's extras, here needrefresh.
                PendingIntent pi = PendingIntent.getActivity(service, 10004, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
                    service.notificationManager.cancel(10004);
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    // The pattern starts with a delay and then alternates on and off: wait 300 ms,
                    // buzz 100 ms, pause 300 ms, buzz 100 ms, then 300 ms off.
                    notification.vibrate = new long[]{300, 100, 300, 100, 300};
                    notification.setLatestEventInfo(service, title, msg1, pi);
                    service.notificationManager.notify(10004, notification);
                } catch (Throwable e) {
                    PushService.LOG.info(e.getMessage());
                }
                 
            } else if (message.matchesSubject(PushMessage.CHAT)) {
                // With the chat screen in front, no notification is posted. Instead, a
                // new_chat_item broadcast carries the message's raw key id and subject id, each
                // under two extra names.
                if (GroupChatActivity.class.getName().equals(cls)) { // 当前正在聊天首页
                    
                    Intent intent = new Intent("new_chat_item");
                    intent.putExtra("object_id", message.getKey().getRawId());
                    intent.putExtra("unite_id", message.getSubjectId());
                    intent.putExtra("push_refrence", message.getKey().getRawId());
                    intent.putExtra("push_subject", message.getSubjectId());
                    intent.putExtra("push_notice_title", "您有新的消息");
                    intent.putExtra("push_notice_content", "新消息在等你，快看看哦~");
                    service.sendBroadcast(intent);
                    
                } else { // 当前活动非聊天首页
                    String msg1 = "新消息在等你，快看看哦~";
                    String title = "您有新的消息";
                    
                    Intent intent = new Intent(service, UserInfoActivity.class);
                    // This uses the service's currentUser, which PollThread sets from the session
                    // manager at the start of each round.
                    intent.putExtra("object", service.currentUser.getKey().getId());
                    
                    // Request code 10001 is shared with the helper and system notices, but the
                    // target activities differ, so each gets its own PendingIntent under Intent
                    // equality.
                    PendingIntent pi = PendingIntent.getActivity(service, 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
                        service.notificationManager.cancel(10001);
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification.vibrate = new long[]{300, 100, 300, 100, 300};
                        notification.setLatestEventInfo(service, title, msg1, pi);
                        service.notificationManager.notify(10001, notification);
                    } catch (Throwable e) {
                        PushService.LOG.info(e.getMessage());
                    }
                }

                
            } else if (message.matchesSubject(PushMessage.CONSULT_REPLY)
                    || message.matchesSubject(PushMessage.GET_TICKET)
                    || message.matchesSubject(PushMessage.CARRIER_REPLY)
                    || message.matchesSubject(PushMessage.ORDER_STATUS)
                    || message.matchesSubject(PushMessage.ORDER_TOKEN)) {
                
                // Helper subjects go out as a helper_item broadcast when HelperActivity is in
                // front, and otherwise as notification 10001 opening HelperActivity.
                if (HelperActivity.class.getName().equals(cls)) { // 当前正在助手首页
                    
                    Intent intent = new Intent("helper_item");
                    intent.putExtra("object_id", message.getKey().getRawId());
                    service.sendBroadcast(intent);
                    
                } else { // 当前活动非助手首页
                    String msg1 = "新消息在等你，快看看哦~";
                    String title = "您有新的消息";
                    
                    Intent intent = new Intent(service, HelperActivity.class);
                    PendingIntent pi = PendingIntent.getActivity(service, 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
                        service.notificationManager.cancel(10001);
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification.vibrate = new long[]{300, 100, 300, 100, 300};
                        notification.setLatestEventInfo(service, title, msg1, pi);
                        service.notificationManager.notify(10001, notification);
                    } catch (Throwable e) {
                        PushService.LOG.info(e.getMessage());
                    }
                }
                
            } else if (message.matchesSubject(PushMessage.APPEAL_REPLY)
                    || message.matchesSubject(PushMessage.RELPY_ACCEPT)
                    || message.matchesSubject(PushMessage.COMMENT_PRAISE)
                    || message.matchesSubject(PushMessage.RECOMMEND_ROUTE_SUCCESS)
                    || message.matchesSubject(PushMessage.SYSTEM_NOTICE)
                    || message.matchesSubject(PushMessage.FEEDBACK_REPLY)
                    || message.matchesSubject(PushMessage.GROUP_MESSAGE)
                    ) {
                
                // System subjects always notify, whatever screen is open. GROUP_MESSAGE lands here
                // even though PollThread counts it as a helper message.
                Intent intent = new Intent(service, SystemMsgActivity.class);
                PendingIntent pi = PendingIntent.getActivity(service, 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                try {
                    String msg1 = "新消息在等你，快看看哦~";
                    String title = "您有新的消息";
                    
                    notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
                    service.notificationManager.cancel(10001);
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.vibrate = new long[]{300, 100, 300, 100, 300};
                    notification.setLatestEventInfo(service, title, msg1, pi);
                    service.notificationManager.notify(10001, notification);
                } catch (Throwable e) {
                    PushService.LOG.info(e.getMessage());
                }
                            
            }
        }
    }
    
    /**
     * These are fields rather than locals, so they keep the last top-activity class name (or null)
     * and task list until the next push message replaces them.
     */
    String cls;
    
    private ActivityManager activityManager; 
    private List<ActivityManager.RunningTaskInfo> list;

}
