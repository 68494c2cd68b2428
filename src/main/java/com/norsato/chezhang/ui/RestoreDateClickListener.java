/*
 * Negative button of the nearby-date dialog from RouteResultUpdater. Declining puts the query's
 * date back to searchDate, the day originally searched.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class RestoreDateClickListener implements MessageDialog.OnNegativeClickListener {

	RestoreDateClickListener(RouteResultUpdater parent) {
		this.parent = parent;
	}
	
	private final RouteResultUpdater parent;
	
	@Override
	public final void onNegativeClick(View v, MessageDialog dialog) {
		parent.parentTask.activity.routeQuery.setDate(parent.parentTask.activity.searchDate);
	}

}
