/*
 * Receiver that hides tip views on the join activity, choosing which ones from the broadcast's
 * extra.
 */
package com.norsato.chezhang.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HelperVisibilityReceiver extends BroadcastReceiver {
	final JoinXianquanActivity activity;

	HelperVisibilityReceiver(JoinXianquanActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context,
			Intent intent) {
		// With no intent, both the helper tip and the system tip are hidden.
		if (intent == null) {
			activity.hideView(
					activity.helperTipView,
					activity.sysTipView);
		} else {
			// The extra defaults to true, so an intent without "hide_helper" hides the helper tip.
			// Only an explicit false hides the system tip.
			if (intent.getBooleanExtra(
					"hide_helper", true)) {
				activity.hideView(activity.helperTipView);
			} else {
				activity.hideView(activity.sysTipView);
			}
		}
	}
}
