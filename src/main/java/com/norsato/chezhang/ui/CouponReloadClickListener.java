/*
 * Click handler that loads the next batch of used coupons.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class CouponReloadClickListener implements View.OnClickListener {

	final MyCouponCponActivity activity;

	CouponReloadClickListener(MyCouponCponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Does nothing once all used coupons are loaded or while a load is already running, so no
		// second task starts.
		if (!activity.hasUseAllLoaded) {
			if (activity.hasUseLoading)
				return;
			activity.new HasUseCouponTask(activity).execute(new String[0]);
		}
	}
}
