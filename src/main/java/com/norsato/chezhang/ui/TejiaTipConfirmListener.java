/*
 * Confirm on the special-price tip stores true under key through the activity's m_Sp editor, so
 * the tip can be skipped later. This listener does not dismiss any dialog itself.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.ConfirmDialog;

/**
 * 特价票提示"我知道了"：以 key（填单页类名）记下已读，以后不再提示
 */
final class TejiaTipConfirmListener implements ConfirmDialog.ConfirmListener {
	final OrderFillNewActivity activity;
	final String key;

	TejiaTipConfirmListener(OrderFillNewActivity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	@Override
	public void onConfirm() {
		activity.m_Sp.edit().putBoolean(key, true).commit();
	}
}
