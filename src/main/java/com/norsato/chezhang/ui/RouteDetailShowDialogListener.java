/*
 * Click handler that shows the route detail activity's managed dialog whose id was fixed at
 * construction, ignoring the clicked view.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class RouteDetailShowDialogListener implements View.OnClickListener {
	final RouteDetailActivity activity;
	private final int dialogId;

	RouteDetailShowDialogListener(RouteDetailActivity paramRouteDetailActivity, int paramInt) {
		this.activity = paramRouteDetailActivity;
		this.dialogId = paramInt;
	}

	public final void onClick(View paramView) {
		this.activity.showDialog(this.dialogId);
	}
}
