/*
 * The dialog's negative button leads into the purchase flow here, calling gotoBuy on the activity
 * instead of only closing.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 购买取消点击监听器
 */
final class XianquanBuyCancelListener implements MessageDialog.OnNegativeClickListener {

	final XianquanActivity activity;

	XianquanBuyCancelListener(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog dialog) {
		activity.gotoBuy();
	}

}
