/*
 * Positive button that makes the pay buttons visible and tries to install the payment plugin
 * package, showing an error dialog when installUnionApk returns false.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class UnionPayInstallListener implements MessageDialog.OnPositiveClickListener {
	final OrderActivity activity;

	UnionPayInstallListener(OrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog d) {
		activity.payButtonsView.setVisibility(View.VISIBLE);
		// installUnionApk takes the activity as its context argument.
		if (!activity.installUnionApk(activity)) {
			activity.showdialog("银联支付插件安装失败");
		}
	}
}
