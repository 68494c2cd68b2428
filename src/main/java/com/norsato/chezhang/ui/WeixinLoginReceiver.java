/*
 * Receives a login authorization result. It either shows a failure message or starts a
 * WeixinLoginTask with the returned code.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsato.tern.util.StringUtil;

final class WeixinLoginReceiver extends BroadcastReceiver {
	final LoginActivity activity;

	WeixinLoginReceiver(LoginActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		String code = intent
				.getStringExtra("code");
		// An absent or empty "code" extra is treated as a failed authorization.
		if (StringUtil.isEmpty(code)) {
			activity.showmsg("微信登陆授权失败");
		} else {
			activity.new WeixinLoginTask(activity,
					code).execute();
		}
	}
}
