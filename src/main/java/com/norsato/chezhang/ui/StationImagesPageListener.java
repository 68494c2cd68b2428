/*
 * Reacts to page changes in the station image pager by moving the indicator bar to the selected
 * page and starting a fresh image list load. The scroll callbacks do nothing.
 */
package com.norsato.chezhang.ui;

import android.support.v4.view.ViewPager;

/**
 * 站点位置图列表页监听器
 */
final class StationImagesPageListener implements ViewPager.OnPageChangeListener {

	final StationImagesActivity activity;

	StationImagesPageListener(StationImagesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(int position) {
		activity.moveBar(position);
		activity.new ImageListLoader(activity, null).execute();
	}

}
