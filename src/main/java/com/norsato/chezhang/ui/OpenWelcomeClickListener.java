/*
 * Click listener that launches com.norsato's WelcomeActivity when checkApp reports it installed,
 * and otherwise shows the activity's dialog 5.
 */
package com.norsato.chezhang.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

/**
 * 打开别一个应用的启动页面
 *
 */
final class OpenWelcomeClickListener implements View.OnClickListener {

    OpenWelcomeClickListener(CoachRoutesActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        if (activity.checkApp("com.norsato", "com.norsato.ui.WelcomeActivity")) {
            Intent it = new Intent();
            it.setComponent(new ComponentName("com.norsato", "com.norsato.ui.WelcomeActivity"));
            // FLAG_ACTIVITY_NEW_TASK starts the other app's activity in its own task instead of on
            // this app's back stack.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(it);
        } else {
            activity.showDialog(5);
        }
    }

    final CoachRoutesActivity activity;
}
