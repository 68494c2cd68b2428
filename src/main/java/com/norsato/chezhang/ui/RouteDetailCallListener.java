/*
 * Click handler that shows the choice dialog for dialogId when more than one entry is held, and
 * otherwise dials the single entry through AppUtil.dialPhone.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.app.AppUtil;

final class RouteDetailCallListener implements View.OnClickListener {
	final RouteDetailActivity activity;
	private final String[] names;
	private final int dialogId;

	RouteDetailCallListener(RouteDetailActivity paramRouteDetailActivity, String[] paramArrayOfString, int paramInt) {
		this.activity = paramRouteDetailActivity;
		this.names = paramArrayOfString;
		this.dialogId = paramInt;
	}

	// Several entries need a choice dialog; a single one is used directly
	public final void onClick(View paramView) {
		// The array needs at least one entry, since length 0 falls through to names[0].
		if (names.length > 1)
			activity.showDialog(dialogId);
		else
			AppUtil.dialPhone(activity, names[0]);
	}
}
