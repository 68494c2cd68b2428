/*
 * Handles a footer click: unless allLoaded is set, it shows the loading bar and requests fans
 * through loadFanslist(true).
 */
package com.norsato.chezhang.ui;

import android.view.View;

/**
 * 重新加载数据
 */
final class XQFansReloadListener implements View.OnClickListener {

	final XQFansListActivity activity;

	XQFansReloadListener(XQFansListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (!activity.allLoaded) {
			activity.showView(activity.loadingBar);
			activity.loadFanslist(true);
		}
	}

}
