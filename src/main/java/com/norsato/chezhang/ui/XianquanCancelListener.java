/*
 * When the route loading dialog is cancelled, this acts as a back press on the activity that owns
 * the load task.
 */
package com.norsato.chezhang.ui;

import android.content.DialogInterface;

/**
 * 取消监听
 */
final class XianquanCancelListener implements DialogInterface.OnCancelListener {

	final XianquanActivity.RouteLoadTask holder;

	XianquanCancelListener(XianquanActivity.RouteLoadTask holder) {
		this.holder = holder;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		holder.activity.onBackPressed();
	}

}
