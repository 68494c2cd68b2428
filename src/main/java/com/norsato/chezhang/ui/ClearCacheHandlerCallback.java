/*
 * Runs on the handler's thread and applies the cache messages to the settings screen. Code 1
 * reports that a clear has finished, and code 2 delivers a new size label.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

import com.norsato.tern.util.Misc;
import com.norsato.ui.myview.AlertDialog;

final class ClearCacheHandlerCallback implements Handler.Callback {

	ClearCacheHandlerCallback(SettingCenterActivity activity) {
		this.activity = activity;
	}
	
	private final SettingCenterActivity activity;

	@Override
	public final boolean handleMessage(Message msg) {
		// Returns false on a dying activity, so no dialog or view is touched once the screen is
		// going away.
		if (activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}
		switch (msg.what) {
        case 1:	// clearcache
        	// The label is reset to zero whatever msg.obj says; ClearCacheRunnable leaves obj null
        	// when clearing threw.
        	activity.cacheDialog.dismiss();
			AlertDialog dialog = activity.getDialog();
			dialog.setContentText(Misc.toString(msg.obj));
			activity.removeCacheView.setText("清除缓存（0.0MB）");
			dialog.show();
			break;
        case 2: // cachesize
        	activity.removeCacheView.setText(Misc.toString(msg.obj));
        	break;
		default:
		}
		return true;
	}

}
