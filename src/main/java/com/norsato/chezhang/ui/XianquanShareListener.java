/*
 * Handles the share dialog's positive button: confirming calls the activity's share method, with
 * no other checks.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 分享确定点击监听器
 */
final class XianquanShareListener implements MessageDialog.OnPositiveClickListener {

	final XianquanActivity activity;

	XianquanShareListener(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog dialog) {
		activity.share();
	}

}
