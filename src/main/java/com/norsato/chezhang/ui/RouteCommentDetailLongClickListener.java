package com.norsato.chezhang.ui;

import android.view.View;
import android.widget.TextView;

import com.norsato.chezhang.R;

/**
 * Shows the comment context menu on long clicks, but only for TextView instances.
 */
final class RouteCommentDetailLongClickListener implements View.OnLongClickListener {
	final RouteCommentDetailActivity activity;

	RouteCommentDetailLongClickListener(RouteCommentDetailActivity paramRouteCommentDetailActivity) {
		this.activity = paramRouteCommentDetailActivity;
	}

	public final boolean onLongClick(View view) {
		boolean flag;
		if ((view instanceof TextView)) {
			// The pressed view is stored under the longclickview tag on the menu's content view
			// before the menu is shown.
			activity.contextMenu.getContentView().setTag(R.id.longclickview, view);
			activity.contextMenu.show(view);
			flag = true;
		} else {
			// Other views return false, leaving the long click unconsumed for other handling.
			flag = false;
		}
		return flag;
	}
}
