/*
 * On logout confirmation, reloads the current user and picks a logout path; the code expects
 * getCurrentUser to return a user.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.tern.util.StringUtil;
import com.norsato.ui.myview.MessageDialog;

final class LogoutConfirmListener implements MessageDialog.OnPositiveClickListener {
    final MineActivity activity;

    LogoutConfirmListener(MineActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick(View v, MessageDialog dialog) {
        activity.user = activity.accountService.getCurrentUser();
        // A phone user with an empty password goes through logoutAndSetPass. Every other user,
        // including a phone user with a password, goes through loginout.
        if (activity.user.isPhoneUser()
                && StringUtil
                        .isEmpty(activity.user
                                .getPassword())) {
            activity.logoutAndSetPass();
        } else {
            activity.loginout();
        }
    }
}
