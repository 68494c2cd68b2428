/*
 * Extends the BusinessDi dependency interface with calls that store and query a per-user
 * auto-login setting, and that load a full-size or thumbnail Bitmap from a URL string.
 */
package com.norsato.chezhang.system.di;

import android.graphics.Bitmap;

import com.norsato.chezhang.user.User;
import com.norsato.tern.ext.BusinessDi;

public interface SystemDi extends BusinessDi {

    /**
     * 设置用户自动登录
     */
    public void onChangeAutoLogin(User user, boolean ok);

    /**
     * 查询用户是否自动登录
     */
    public boolean isAutoLogin(User user);

    /**
     * 加载图片
     */
    public Bitmap loadImage(String url);

    /**
     * 加载缩略图
     */
    public Bitmap loadThumbnailImage(String url);
}
