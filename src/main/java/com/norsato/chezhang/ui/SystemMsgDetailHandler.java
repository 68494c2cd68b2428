/*
 * Closes the message detail screen when a message with what equal to 1 arrives. Any other message
 * is ignored.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 系统消息详情的Handler
 */
final class SystemMsgDetailHandler extends Handler {

	final SystemMsgDetailActivity activity;

	SystemMsgDetailHandler(SystemMsgDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (1 == msg.what)
			activity.finish();
	}

}
