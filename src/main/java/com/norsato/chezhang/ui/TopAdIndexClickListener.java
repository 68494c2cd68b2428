/*
 * Top ad click handler for the join activity. The clicked view's tag must hold an Integer index
 * into ads.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class TopAdIndexClickListener implements View.OnClickListener {
	final JoinXianquanActivity activity;

	TopAdIndexClickListener(JoinXianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// A null tag throws when it is unboxed.
		int index = (Integer) v
				.getTag();
		activity.onAdPressing(activity.ads
				.get(index).getUrl());
		activity.onEventLog("AD_TOP_CLICK", activity.ads.get(
				index).getKey().getShortId());
	}
}
