/*
 * Adds up the size of the app's files directory and the image directory on whatever thread runs
 * it. It then sends the total, as a megabyte label, to the activity's handler under message code
 * 2.
 */
package com.norsato.chezhang.ui;

import android.os.Message;

import com.norsato.ui.app.PageHelp;

import java.text.DecimalFormat;

final class CacheSizeRunnable implements Runnable {

	CacheSizeRunnable(SettingCenterActivity activity) {
		this.activity = activity;
	}
	
	private final SettingCenterActivity activity;
	
	@Override
	public final void run() {
		Message msg = activity.handler.obtainMessage();
		// Code 2 is the value the cache-size branch of ClearCacheHandlerCallback reads to update
		// the label.
		msg.what = 2;
		try {
			String fileDirectory = activity.getFilesDir().getAbsolutePath();
			String imageDirectory = PageHelp.getImageDirectory();
			long cache_size = 0;
			cache_size += PageHelp.getDirectorySize(fileDirectory);
			cache_size += PageHelp.getDirectorySize(imageDirectory);
			double cache_dm = cache_size / 1024.0 / 1024.0;
			// Example: 3670016 bytes is 3.5 MB; "#.00" gives "3.50", and parsing that back to a
			// double prints 3.5.
			String result = "清除缓存（" + Double.valueOf(new DecimalFormat("#.00").format(cache_dm)).doubleValue() + "MB)";
			msg.obj = result;
		} catch (Exception e) {
			msg.obj = "清除缓存（0MB )";
			e.printStackTrace();
		}
		activity.handler.sendMessage(msg);
	}

}
