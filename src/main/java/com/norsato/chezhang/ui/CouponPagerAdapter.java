/*
 * Pages the coupon ViewPager over the activity's prebuilt pageViews list. It adds and removes
 * those same view objects and never creates new ones.
 */
package com.norsato.chezhang.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

final class CouponPagerAdapter extends PagerAdapter {

	final MyCouponCponActivity activity;

	CouponPagerAdapter(MyCouponCponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isViewFromObject(View view, Object obj) {
		// instantiateItem returns the page view itself as its key, so an identity check matches a
		// page to its key.
		return view == obj;
	}

	@Override
	public final int getCount() {
		return activity.pageViews.size();
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) activity.pageViews.get(position));
	}

	@Override
	public final int getItemPosition(Object object) {
		// Keeps the default result, so existing pages count as unchanged when the data set
		// changes.
		return super.getItemPosition(object);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		container.addView((View) activity.pageViews.get(position));
		return activity.pageViews.get(position);
	}
}
