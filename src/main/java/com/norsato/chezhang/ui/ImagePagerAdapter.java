/*
 * Backs the bus images ViewPager with the activity's pages list, where each element is itself a
 * page View. The key object returned for a position is the same view that was added to the
 * container, so views and keys are identical.
 */
package com.norsato.chezhang.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

final class ImagePagerAdapter extends PagerAdapter {
	final BusImagesActivity activity;
	ImagePagerAdapter(BusImagesActivity that){
		activity=that;
	}
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key.
		return arg0==arg1;
	}
	@Override
	public int getCount() {
		return activity.pages.size();
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Looks the view up by position instead of using object, so it relies on pages still
		// holding the same view at that index.
		container.removeView((View)activity.pages.get(position));
	}
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView((View)activity.pages.get(position));
		return activity.pages.get(position);
	}
}
