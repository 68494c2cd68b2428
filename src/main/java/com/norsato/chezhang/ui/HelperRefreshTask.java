/*
 * Delayed job from HelperLoadTask that asks the activity's sns service to sync talks.
 */
package com.norsato.chezhang.ui;

final class HelperRefreshTask implements Runnable {
	final HelperLoadTask task;

	HelperRefreshTask(final HelperLoadTask paramHelperLoadTask) {
		this.task = paramHelperLoadTask;
	}

	@Override
	public void run() {
		this.task.activity.snsService.syncTalks();
	}
}
