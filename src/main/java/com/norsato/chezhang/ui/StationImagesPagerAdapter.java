/*
 * Supplies the station image pager with views kept in the activity's pages list, so each page's
 * key object is the view itself.
 */
package com.norsato.chezhang.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 站点位置图列表适配器
 */
final class StationImagesPagerAdapter extends PagerAdapter {

	final StationImagesActivity activity;

	StationImagesPagerAdapter(StationImagesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public final int getCount() {
		// The page count follows pages.size(), so the list has to be filled before the pager asks
		// for items.
		return activity.pages.size();
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(activity.pages.get(position));
	}

	@Override
	public final int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		// The same view is added to the container and returned as the key, and isViewFromObject
		// matches the two by identity.
		container.addView(activity.pages.get(position));

		return activity.pages.get(position);
	}
}
