/*
 * Negative button for the coupon activity's dialog 10; it only calls removeDialog(10) and does not
 * call dismiss, unlike the order-fill listeners.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class CouponCancelListener implements MessageDialog.OnNegativeClickListener {
	final OrderFillCouponActivity activity;

	CouponCancelListener(OrderFillCouponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onNegativeClick(View view, MessageDialog d) {
		activity.removeDialog(10);
	}
}
