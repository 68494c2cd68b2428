/*
 * Reports activation with the current location once network is available, then records in
 * preferences that activation has happened.
 */
package com.norsato.chezhang.ui;

import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.AppUtil;

final class ActivateRunnable implements Runnable {
	final IndexActivity activity;

	ActivateRunnable(IndexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Offline, nothing is sent and the flag stays unset, so a later run tries again.
		if (activity.hasNoNet()) {
			return;
		}
		String updateTime = activity.preferences
				.getString(
						"updated_at2130903241",
						"");
		// The request counts as new only when the flag is unset, no previous install is detected
		// and the stored update time is non-empty. Once the commit below sets the flag, later runs
		// send false.
		boolean isNew = !activity.preferences
				.getBoolean(
						"system_hasactivate",
						false)
				&& !AppUtil.hasPreviousInstall(activity)
				&& !StringUtil.isEmpty(updateTime);
		activity.accountService.activate(
				activity.getLocation(), isNew);
		activity.preferences
				.edit()
				.putBoolean(
						"system_hasactivate", true)
				.commit();
	}
}
