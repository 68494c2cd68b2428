/*
 * On message 17, sets nameShifted first and then simulates a click on the group number view. Any
 * other message is ignored.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 消息处理Handler
 */
final class XianquanHandler extends Handler {

	final XianquanActivity activity;

	XianquanHandler(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (17 == msg.what) {
			activity.nameShifted = true;
			activity.groupNoView.performClick();
		}
	}

}
