/*
 * Click handler that runs a new ProcessComments task, passing null as its second constructor
 * argument, each time it is clicked.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class RouteCommentListLoadMoreListener implements View.OnClickListener {
	final RouteCommentListActivity activity;

	RouteCommentListLoadMoreListener(RouteCommentListActivity paramRouteCommentListActivity) {
		this.activity = paramRouteCommentListActivity;
	}

	@Override
	public void onClick(View view) {
		if (!activity.m_HasNoMoreData) {
			// m_HasNoMoreData blocks requests after the last page has arrived.
			activity.new ProcessComments(activity, null).execute(new String[0]);
		}
	}
}
