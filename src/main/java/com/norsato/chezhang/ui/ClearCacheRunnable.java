/*
 * Deletes the contents of the app's files directory and the image directory. It then sends message
 * code 1 to the activity's handler with a success text.
 */
package com.norsato.chezhang.ui;

import android.os.Message;

import com.norsato.ui.app.PageHelp;

final class ClearCacheRunnable implements Runnable {

	ClearCacheRunnable(SettingCenterActivity activity) {
		this.activity = activity;
	}
	
	private final SettingCenterActivity activity;

	@Override
	public final void run() {
		Message msg = activity.handler.obtainMessage();
		msg.what = 1;
		try {
			String path = activity.getFilesDir().getAbsolutePath();
			String imgPath = PageHelp.getImageDirectory();
			PageHelp.clearDirectory(path);
			PageHelp.clearDirectory(imgPath);
			msg.obj = "清理成功";
		} catch (Exception e) {
			// On failure obj stays unset, but the message is still sent, so the handler gets code
			// 1 in both cases.
			e.printStackTrace();
		}
		activity.handler.sendMessage(msg);
	}

}
