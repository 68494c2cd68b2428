/*
 * Click handler for bottom ads. The clicked view's tag holds an index into bottomImages, and a
 * valid index opens that ad's URL and logs the click.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.tern.util.StringUtil;

final class BottomAdClickListener implements View.OnClickListener {
	final IndexActivity activity;

	BottomAdClickListener(IndexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// A missing or non-numeric tag becomes -1, which the range check below rejects.
		final int index = StringUtil
				.toInt(StringUtil.valueOf(v.getTag()),
						-1);
		if (index < 0 || index >= activity.bottomImages
				.size()) {
			return;
		}
		activity.onAdPressing(activity.bottomImages.get(
				index).getUrl());
		activity.onEventLog("AD_BOTTON_CLICK", activity.bottomImages.get(
				index).getKey().getShortId());
	}
}
