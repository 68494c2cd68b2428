/*
 * Top ad click handler. It uses the pager's current page as an index into the adapter's ads, opens
 * that ad's URL and logs the click with the ad's short id.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class TopAdClickListener implements View.OnClickListener {
	final IndexActivity.AdPagerAdapter holder;

	TopAdClickListener(IndexActivity.AdPagerAdapter holder) {
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {
		holder.activity.onAdPressing(holder.ads.get(
				holder.activity.topAdPager.getCurrentItem())
				.getUrl());
		holder.activity.onEventLog("AD_TOP_CLICK", holder.ads.get(
				holder.activity.topAdPager.getCurrentItem())
				.getKey().getShortId());
	}
}
