/*
 * Handles the negative button of the fans list dialog by removing the activity's managed dialog
 * with id 1.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 操作取消监听
 */
final class XQFansCancelListener implements MessageDialog.OnNegativeClickListener {

	final XQFansListActivity activity;

	XQFansCancelListener(XQFansListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog dialog) {
		activity.removeDialog(1);
	}

}
