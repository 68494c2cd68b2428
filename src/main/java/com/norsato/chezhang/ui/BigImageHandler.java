/*
 * Processes GroupChatActivity messages on the handler's thread. Messages with what 1 or 2 report a
 * big-image load: arg1 of 1 means success, and obj holds the image. Messages with what 3 check
 * whether atMeView has been visible long enough to hide.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

import com.norsato.tern.util.StringUtil;

/**
 * 大图片加载事件
 * 
 * 
 */
final class BigImageHandler extends Handler {

    BigImageHandler(GroupChatActivity activity) {
        this.activity = activity;
    }

    public final void handleMessage(Message message) {
        // Nothing is touched once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        int what = message.what;
        int result = message.arg1;

        switch (what) {
        case 1:
        case 2:
            if (1 == result) {
                activity.showBigImage(message.obj);
            } else {
                // On failure, an open big-image dialog is dismissed; the blocked-image note is
                // shown only when the network is available.
                if (activity.bigImageDialog != null && activity.bigImageDialog.isShowing()) {
                    activity.bigImageDialog.dismiss();
                    if (!activity.hasNoNet()) {
                        activity.showdialog("该图片可能已被屏蔽");
                    }
                }
            }
            break;
        case 3:
            // The tag must hold a millisecond timestamp as text. For example, tag 10000 read at
            // time 13000 gives 3000, which is enough to hide the view.
            long lastTime = Long.valueOf(StringUtil.asString(activity.atMeView.getTag()));
            long curTime = System.currentTimeMillis();
            if (curTime - lastTime >= 3000) {
                activity.hideView(activity.atMeView);
            }
            break;
        }

    }

    final GroupChatActivity activity;
}
