/*
 * Reacts to page selection in the bus images pager by moving the activity's indicator bar to the
 * new page and loading images. Scroll callbacks are ignored.
 */
package com.norsato.chezhang.ui;

import android.support.v4.view.ViewPager;

final class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
	final BusImagesActivity activity;
	ImagePageChangeListener(BusImagesActivity activity){
		this.activity=activity;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		activity.moveBar(arg0);
		// A new LoadImagesTask starts on every selection, with null as its second argument.
		activity.new LoadImagesTask(activity, null).execute();
	}
	
}
