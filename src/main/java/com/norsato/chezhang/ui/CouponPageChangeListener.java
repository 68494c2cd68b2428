/*
 * Handles tab changes on the coupon pager. It moves the tab indicator, then loads a tab's coupons
 * the first time that tab is shown: unused coupons for page 0, used coupons for any other page.
 */
package com.norsato.chezhang.ui;

import android.support.v4.view.ViewPager;

final class CouponPageChangeListener implements ViewPager.OnPageChangeListener {

	final MyCouponCponActivity activity;

	CouponPageChangeListener(MyCouponCponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		activity.moveBar(position);
		// With no network it shows a fixed message and starts no task. The indicator has already
		// moved by this point.
		if (activity.hasNoNet()) {
			activity.showmsg("\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u53ef\u7528!");
			return;
		}
		if (position == 0) {
			// A null list means the tab was never loaded, so revisiting a loaded tab does not
			// reload it.
			if (activity.unuseCoupons == null)
				activity.new UnuseCouponTask(activity).execute(new String[0]);
		} else {
			if (activity.hasUseCoupons == null)
				activity.new HasUseCouponTask(activity).execute(new String[0]);
		}
	}
}
