/*
 * Handles results for the appointment screen: what 1 is the initial load and what 2 a booking
 * submission, and each counts as success only when arg1 equals 1.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

final class AppointmentHandler extends Handler {
	final AppointmentActivity activity;

	AppointmentHandler(AppointmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			if (1 == message.arg1) {
				this.activity.initViews();
			} else {
				// A failed load shows the error text, closes the screen and plays its exit
				// animation.
				this.activity.showmsg("预约信息有误");
				this.activity.finish();
				this.activity.showAnimationOut();
			}

			break;
		case 2:
			if (1 == message.arg1) {
				this.activity.showmsg("预约成功");
				this.activity.onBackPressed();
			}
			break;
		}

		// Runs for every message, unknown what values included, so the loading indicator is always
		// hidden.
		this.activity.hideLoading();
	}
}
