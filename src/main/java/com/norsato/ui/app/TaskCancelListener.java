/*
 * Dialog cancel listener that stops the loading task tied to the dialog when the dialog is
 * cancelled.
 */
package com.norsato.ui.app;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final MyTabActivity.LoadingTask task;

	TaskCancelListener(final MyTabActivity.LoadingTask t) {
		this.task = t;
	}

	@Override
	public final void onCancel(final DialogInterface d) {
		// cancel(true) allows interruption and runs before the task's own onCancel hook.
		this.task.cancel(true);
		this.task.onCancel();
	}
}
