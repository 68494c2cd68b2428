/*
 * Handles a negative button by removing managed dialog 9 first and then calling gotoView, so the
 * dialog is gone before the view step runs.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 查看取消点击监听器
 */
final class XianquanViewCancelListener implements MessageDialog.OnNegativeClickListener {

	final XianquanActivity activity;

	XianquanViewCancelListener(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog dialog) {
		activity.removeDialog(9);
		activity.gotoView();
	}

}
