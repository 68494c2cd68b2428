/*
 * Loads the device ringtones into the activity's rings field and signals the activity's handler
 * with message 1.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.app.AppUtil;

final class RingLoadTask implements Runnable {
	final ChooseRingActivity activity;

	RingLoadTask(ChooseRingActivity that) {
		activity = that;
	}

	@Override
	public void run() {
		activity.rings = AppUtil.getRingtones(activity.getApplicationContext());
		// rings is assigned before the signal because the handler reads it.
		activity.handler.sendEmptyMessage(1);
	}
}
