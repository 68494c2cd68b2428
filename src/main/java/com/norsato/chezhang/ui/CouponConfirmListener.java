/*
 * Positive button that sets splitAllowed on the coupon activity and then simulates a tap on its
 * header's right view.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class CouponConfirmListener implements MessageDialog.OnPositiveClickListener {
	final OrderFillCouponActivity activity;

	CouponConfirmListener(OrderFillCouponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog d) {
		// Set first, so the click handler that performClick runs already sees the flag.
		activity.splitAllowed = true;
		activity.headRightView.performClick();
	}
}
