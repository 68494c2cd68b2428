/*
 * Opens XianquanActivity for the route group whose id is stored in the clicked view's tag.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.chezhang.sns.RouteGroup;

final class RouteGroupClickListener implements View.OnClickListener {
	final JoinXianquanActivity activity;

	RouteGroupClickListener(JoinXianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// The tag must be a String id; any other type throws ClassCastException.
		String id = (String) v.getTag();
		RouteGroup groups = activity.dataSource
				.getRepository(
						RouteGroup.class)
				.get(id);
		// For a group with sortIndex above zero, notification 10001 is cancelled first. A missing
		// group skips this step but still opens the screen.
		if (groups != null && groups.sortIndex > 0) {
			if (activity.notificationManager != null) {
				activity.notificationManager
						.cancel(10001);
			}
		}
		activity.startActivity(
				new Intent(
						activity,
						XianquanActivity.class)
						.putExtra(
								"object",
								id));
	}
}
