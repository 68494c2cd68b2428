/*
 * Handles a positive button by starting a new RefreshTask with the arguments false and -1. Each
 * confirmation launches a separate task.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 确定后执行刷新任务
 */
final class XianquanRefreshListener implements MessageDialog.OnPositiveClickListener {

	final XianquanActivity activity;

	XianquanRefreshListener(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog dialog) {
		activity.new RefreshTask(false, -1).execute();
	}

}
