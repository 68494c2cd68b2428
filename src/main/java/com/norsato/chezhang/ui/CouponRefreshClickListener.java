package com.norsato.chezhang.ui;

import android.view.View;

/**
 * loads more unused coupons unless all are loaded or a load is running
 */
final class CouponRefreshClickListener implements View.OnClickListener {

	final MyCouponCponActivity activity;

	CouponRefreshClickListener(MyCouponCponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Both flags block duplicate requests and any load past the end.
		if (!activity.unuseAllLoaded && !activity.unuseLoading)
			activity.new UnuseCouponTask(activity).execute(new String[0]);
	}
}
