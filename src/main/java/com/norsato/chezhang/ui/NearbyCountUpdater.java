/*
 * Writes the count saved by its NearbyCountTask into the activity's nearbyGroupNum label. It runs
 * through the view's post queue.
 */
package com.norsato.chezhang.ui;

final class NearbyCountUpdater implements Runnable {
	final NearbyCountTask task;

	NearbyCountUpdater(NearbyCountTask task) {
		this.task=task;
	}

	@Override
	public void run() {
		// unusedCount is read when this runs, not when it was posted.
		task.activity.nearbyGroupNum.setText(new StringBuilder().append("你附近有").append(task.activity.unusedCount).append("个线圈可加入").toString());
	}
	
}
