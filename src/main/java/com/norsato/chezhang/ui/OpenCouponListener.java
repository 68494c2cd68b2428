/*
 * Positive button that opens XianquanActivity for the goCoach's coach id, with loadNeeded set to
 * true, and removes managed dialog 10.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.ui.myview.MessageDialog;

final class OpenCouponListener implements MessageDialog.OnPositiveClickListener {
	final OrderFillCouponActivity activity;

	OpenCouponListener(OrderFillCouponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog d) {
		final Intent intent = new Intent(activity, XianquanActivity.class);
		intent.putExtra("object", this.activity.goCoach.getCoachId());
		intent.putExtra("loadNeeded", true);
		// Plain startActivity, so no result comes back to the coupon activity.
		this.activity.startActivity(intent);
		activity.removeDialog(10);
	}
}
