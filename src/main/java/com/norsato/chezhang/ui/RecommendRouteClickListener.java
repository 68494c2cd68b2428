/*
 * Positive button of the nearby-date dialog built by RouteResultUpdater; accepting calls
 * onselectedRecommendRoute on the search task's activity.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class RecommendRouteClickListener implements MessageDialog.OnPositiveClickListener {

	RecommendRouteClickListener(RouteResultUpdater parent) {
		this.parent = parent;
	}
	
	private final RouteResultUpdater parent;

	@Override
	public final void onPositiveClick(View v, MessageDialog dialog) {
		parent.parentTask.activity.onselectedRecommendRoute();
	}
}
