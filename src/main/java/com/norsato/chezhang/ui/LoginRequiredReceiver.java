/*
 * Broadcast receiver that, on each broadcast it receives, sends the user to the login screen
 * through goToLogin with the argument 1000.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到广播后跳转到登录页面
 *
 */
final class LoginRequiredReceiver extends BroadcastReceiver {

    LoginRequiredReceiver(FragmentBaseActivity activity) {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent) {
        activity.goToLogin(1000);
    }

    final FragmentBaseActivity activity;
}
