/*
 * Receives message 1 from RingLoadTask, gives the loaded rings to the adapter and hides the
 * loading view.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

final class RingLoadHandler extends Handler {
	final ChooseRingActivity activity;

	RingLoadHandler(ChooseRingActivity that) {
		activity = that;
	}

	@Override
	public void handleMessage(Message message) {
		// Drops the message if the activity is finishing, destroyed or has cleared its handler.
		// Other message codes are ignored.
		if (!activity.isFinishing() && !activity.isDestroyed()
				&& activity.handler != null) {
			switch (message.what) {
			case 1:
				activity.ringAdapter.setData(activity.rings);
				activity.hideLoading();
				break;
			}
		}
	}

}
