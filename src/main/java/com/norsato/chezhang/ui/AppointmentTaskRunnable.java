/*
 * Runs one of two activity operations chosen by the activity's operationType: 1 runs
 * processLoadReps, 2 runs ProcessReservate, and any other value does nothing.
 */
package com.norsato.chezhang.ui;

final class AppointmentTaskRunnable implements Runnable {
	final AppointmentActivity activity;

	AppointmentTaskRunnable(AppointmentActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		switch (this.activity.operationType) {
		case 1:
			this.activity.processLoadReps();
			break;
		case 2:
			this.activity.ProcessReservate();
			break;
		}
	}
}
