/*
 * Uploads one chat image and records the result. It marks the record as sending, decodes the image
 * at 800 and saves it through routeGroup.saveImage. On success it stores the full image and a
 * 100x100 thumbnail in the file store and caches both. Completion goes to sender.handler as
 * message 2, with arg1 set to 1 or 0, and ChatSenderHandler then hides the progress view or marks
 * the record failed.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.os.Message;

import com.norsato.FileStore;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

final class ChatImageSendTask implements Runnable {
	final GroupChatActivity.ImageSender sender;

	ChatImageSendTask(final GroupChatActivity.ImageSender imagesender) {
		this.sender = imagesender;
	}

	@Override
	public void run() {
		boolean flag = false;
		// The record is flushed as sending before the slow decode and upload, so it already shows
		// as pending.
		sender.record.setSendStatus(ChatRecord.STATUS_SENDING.id);
		sender.record.flush();
		File file = null;
		if (this.sender.uri.toString().contains("xianquan")) {
			file = new File(this.sender.uri.getPath());
		} else {
			file = AppUtils.getFilePathFromUri(this.sender.activity, sender.uri);
		}
		Bitmap jpegImg = AppUtil.decodeSampledFile(file, 800);// 聊天图片，解码尺寸为800
		if (jpegImg != null) {
			byte jpegBytes[] = AppUtil.bitmapToJpegBytes(jpegImg);
			sender.params.setImageData(jpegBytes);
		}
		sender.text = sender.activity.routeGroup.saveImage(sender.params);// 这个是图片保存后，返回的图片id
		// The full-size bitmap is cached under "big" plus the returned id (id "abc" gives key
		// "bigabc"), while the thumbnail below is cached under the bare id.
		sender.activity.putCache("big" + sender.text, jpegImg);
		// An empty id from saveImage counts as failure; the storing below runs only on success.
		flag = !StringUtil.isEmpty(this.sender.text);
		if (flag) {// 说明图片已经成功保存
			sender.record.setSendTime(new Date());
			sender.record.setMediaUrl(sender.text);
			sender.record.setSendStatus(ChatRecord.STATUS_SENT.id);
			try {
				FileStore fileStore = sender.activity.serviceLocator.getFileStore();
				String name = sender.text;
				fileStore.store(name, sender.params.getImageData());

				Bitmap thumbnailBitmap = AppUtil.decodeSampledFile(file, 100);// 那聊天时的缩略图，固定尺寸是100
				// The thumbnail is decoded small first and then forced to exactly 100 by 100
				// pixels.
				thumbnailBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, 100, 100, true);

				fileStore = sender.activity.serviceLocator.getFileStore();
				String thumbnailName = "thumbnail" + sender.text;
				fileStore.store(thumbnailName, AppUtil.bitmapToJpegBytes(thumbnailBitmap));
				sender.activity.putCache(sender.text, thumbnailBitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
			sender.record.flush();
		}
		Message handlerImage = sender.handler.obtainMessage();
		handlerImage.what = 2;// handler[2]=图片上传完成
		handlerImage.arg1 = flag ? 1 : 0;
		sender.handler.sendMessage(handlerImage);
	}
}
