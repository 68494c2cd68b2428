/*
 * On any broadcast, calls gotoView on the activity. If the share result receiver is registered, it
 * unregisters it and clears the flag so it is never unregistered twice.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播接收器
 */
final class XianquanReceiver extends BroadcastReceiver {

	final XianquanActivity activity;

	XianquanReceiver(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		activity.gotoView();
		if (activity.shareRegistered) {
			//移除该Receiver
			if (null != activity.shareResultReceiver) {
				activity.unregisterReceiver(activity.shareResultReceiver);
				activity.shareRegistered = false;
			}
		}
	}

}
