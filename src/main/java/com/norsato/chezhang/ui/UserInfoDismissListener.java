/*
 * Closes the dialog captured at construction when the bound view is clicked, without calling into
 * the activity.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.view.View;

/**
 * 操作取消点击监听器
 */
final class UserInfoDismissListener implements View.OnClickListener {

	final UserInfoActivity activity;
	private final Dialog dialog;

	UserInfoDismissListener(UserInfoActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}

}
