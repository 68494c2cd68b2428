/*
 * When online, sends an activation request with the current location and the stored activation
 * flag, then sets that flag to true in preferences.
 */
package com.norsato.chezhang.ui;

final class XianquanActivateRunnable implements Runnable {
	final JoinXianquanActivity activity;

	XianquanActivateRunnable(JoinXianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Offline, nothing is sent and the flag is left unchanged.
		if (activity.hasNoNet()) {
			return;
		}
		boolean activated = activity.preferences
				.getBoolean(
						"system_hasactivate",
						false);
		activity.accountService.activate(
				activity.getLocation(), activated);
		activity.preferences
				.edit()
				.putBoolean(
						"system_hasactivate", true)
				.commit();
	}
}
