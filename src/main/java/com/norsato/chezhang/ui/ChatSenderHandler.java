/*
 * Receives message 2 from ChatImageSendTask on the main thread. When arg1 is 1, it clears the
 * image view's tag and hides the progress view; otherwise it marks the chat record failed and
 * flushes it.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

import com.norsato.chezhang.sns.message.ChatRecord;

final class ChatSenderHandler extends Handler {
	final GroupChatActivity.ImageSender sender;

	ChatSenderHandler(final GroupChatActivity.ImageSender imagesender) {
		this.sender = imagesender;
	}

	@Override
	public void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
		case 2:// handlerImage[2]=完成
			if (paramMessage.arg1 == 1) {
				sender.imageView.setTag(null);
				sender.view.clearAnimation();
				sender.activity.hideView(sender.view);
			} else {
				sender.record.setSendStatus(ChatRecord.STATUS_FAILED.id);
				sender.record.flush();
			}
			break;
		}
	}
}
