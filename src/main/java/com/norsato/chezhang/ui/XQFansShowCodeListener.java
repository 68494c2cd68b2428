/*
 * Passes the bitmap captured at construction to showBigCode, with showLoading called before the
 * call and hideLoading after it.
 */
package com.norsato.chezhang.ui;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 显示二维码点击监听器
 */
final class XQFansShowCodeListener implements View.OnClickListener {

	final XQFansListActivity activity;
	private final Bitmap bitmap;

	XQFansShowCodeListener(XQFansListActivity activity, Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	public final void onClick(View v) {
		activity.showLoading();
		activity.showBigCode(bitmap);
		activity.hideLoading();
	}

}
