/*
 * Reads the voucher amounts and coupon count from the current user into the activity, then posts
 * CouponCountUpdater to show them.
 */
package com.norsato.chezhang.ui;

final class CouponLoadTask implements Runnable {

	final MyCouponActivity activity;

	CouponLoadTask(MyCouponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.prices = activity.currentUser.getVoucherAmounts();
		activity.selectedType = activity.currentUser.getCouponCount();
		// The display step is skipped once the activity is finishing or destroyed.
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			activity.djCouponView.post(new CouponCountUpdater(this));
		}
	}
}
