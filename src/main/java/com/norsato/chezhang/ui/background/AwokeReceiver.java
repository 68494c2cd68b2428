/*
 * Turns an "action.awoke" broadcast into a launch of AwokeActivity, copying the "aid" and "msg"
 * string extras across; any other action is ignored.
 */
package com.norsato.chezhang.ui.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.chezhang.ui.AwokeActivity;

public class AwokeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("action.awoke".equals(intent.getAction())) {
            Intent notificationIntent = new Intent(context, AwokeActivity.class);
            notificationIntent.putExtra("aid", intent.getStringExtra("aid"));
            notificationIntent.putExtra("msg",intent.getStringExtra("msg"));
            // A receiver's context is not an activity, so the launch has to open a new task.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(notificationIntent);
        }
    }
}
