/*
 * Handles the rating dialog's positive button by submitting a care value of 3 through the
 * activity's care method.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 评价（3）确定点击监听器
 */
final class XianquanCareThreeListener implements MessageDialog.OnPositiveClickListener {

	final XianquanActivity activity;

	XianquanCareThreeListener(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog dialog) {
		activity.care(3);
	}

}
