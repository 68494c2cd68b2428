/*
 * The negative button here continues into the reservation flow by calling gotoReserve on the
 * activity, instead of closing without action.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

/**
 * 预订取消点击监听器
 */
final class XianquanReserveCancelListener implements MessageDialog.OnNegativeClickListener {

	final XianquanActivity activity;

	XianquanReserveCancelListener(XianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog dialog) {
		activity.gotoReserve();
	}

}
