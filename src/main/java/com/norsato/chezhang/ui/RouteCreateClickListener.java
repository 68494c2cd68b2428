/*
 * Click handler shared by a station row's controls, built with that row's view.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.tern.util.StringUtil;

final class RouteCreateClickListener implements View.OnClickListener {
	final RouteCreateActivity activity;
	private final View view;

	RouteCreateClickListener(RouteCreateActivity paramRouteCreateActivity, View paramView) {
		this.activity = paramRouteCreateActivity;
		this.view = paramView;
	}

	// The clicked view's tag tells whether to add or remove a station row
	public final void onClick(View paramView) {
		// The tag is turned into a string and compared with the activity's addTag and removeTag;
		// any other tag does nothing.
		String text = StringUtil.toString(paramView.getTag());
		if (this.activity.addTag.equals(text))
			activity.addStation(this.view);
		else if (this.activity.removeTag.equals(text))
			if (activity.stationContainer.getChildCount() == 1)
				activity.showmsg("至少需要保留一项");
			else
				activity.new RemoveStationTask(this.view)
						.execute(new View[0]);
	}
}
