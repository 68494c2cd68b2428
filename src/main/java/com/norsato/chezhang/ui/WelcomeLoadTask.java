/*
 * Loads data for the welcome screen. After an 800 ms pause it restores the login user and signals
 * the handler with arg1 = 1 so the next screen opens. It then caches the current user's avatars.
 */
package com.norsato.chezhang.ui;

import android.os.Message;

import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;

/**
 * 欢迎界面载入数据
 */
final class WelcomeLoadTask implements Runnable {

	final WelcomeActivity activity;

	WelcomeLoadTask(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
		}
		final User user = activity.systemService.getLoginUser();
		// A non-chief login user is logged in again automatically. Otherwise the locally stored
		// current user becomes the login user.
		if (null != user && !user.isChief())
			activity.autoLogin(user);
		else {
			//载入本地的当前用户信息
			final UserService userService = activity.serviceLocator.getService(UserService.class);
			final User current = userService.getCurrentUser();
			activity.systemService.setLoginUser(current);
		}

		final Message msg = activity.handler.obtainMessage();
		msg.arg1 = 1;
		activity.handler.sendMessage(msg);

		//缓存当前用户的头像，需要注意的是，对于当前用户一定要是实名认证以后的
		if (activity.hasLogin() && null != activity.currentUser.getIdNumber()) {
			final String cid = activity.currentUser.getIdentity().getId();
			activity.putCache(cid, activity.currentUser.getAvatarThumbnail(true));// 缩略图
			// The thumbnail is keyed by the user id, and the large avatar by "big" plus the id.
			activity.putCache("big" + cid, activity.currentUser.getAvatar(true));// 大图
		}
	}
}
