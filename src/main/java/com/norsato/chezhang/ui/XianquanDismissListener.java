/*
 * Handles a negative button by removing managed dialog 7. When returnOnBack is set, it also leaves
 * the screen as a back press would.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 操作取消点击监听器
 */
final class XianquanDismissListener implements MessageDialog.OnNegativeClickListener {

	final XianquanActivity activity;

	XianquanDismissListener(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog dialog) {
		activity.removeDialog(7);
		if (activity.returnOnBack)
			activity.onBackPressed();
	}

}
