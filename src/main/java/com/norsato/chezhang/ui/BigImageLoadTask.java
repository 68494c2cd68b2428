/*
 * Loads one big image for GroupChatActivity and reports it through the activity's handler. Type 1
 * reads a user's avatar from the User repository by key. Type 2 asks the system service to load
 * the image by key, passing the no-network flag.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.os.Message;
import android.widget.ImageView;

import com.norsato.chezhang.user.User;

/**
 * 加载大图片的任务
 * 
 * 
 */
final class BigImageLoadTask implements Runnable {

    BigImageLoadTask(GroupChatActivity activity, int type, String Id, ImageView imageView) {
        this.activity = activity;
        this.type = type;
        this.key = Id;
        this.imageView = imageView;
    }

    public final void run() {
        Bitmap bitMap = null;
        Message msg = activity.handler.obtainMessage();
        msg.what = type;
        // Any type other than 1 or 2 leaves the bitmap null, so it is reported as a failure.
        switch (type) {
        case 1:// 用户头像
            User tempUser = (User) activity.serviceLocator.getRepository(User.class).find(key);
            if (tempUser != null) {
                bitMap = tempUser.getAvatar(true);
            }
            break;
        case 2:
            bitMap = activity.systemService.loadImage(key, key, activity.hasNoNet());
            break;
        }
        imageView.setTag(null);

        // arg1 is 1 with a bitmap and 0 without, matching BigImageHandler's success test. The
        // result, null or not, is also cached under "big" plus the key.
        msg.arg1 = bitMap != null ? 1 : 0;
        msg.obj = bitMap;
        activity.putCache("big" + key, bitMap);
        activity.handler.sendMessage(msg);
    }

    final GroupChatActivity activity;
    private final int type;
    private final String key;
    private final ImageView imageView;
}
