/*
 * On click, launches the main app's welcome screen when checkApp reports that package and activity
 * present. Otherwise it shows dialog 1.
 */
package com.norsato.chezhang.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

/**
 * 打开主程序点击监听
 */
final class TrafficPlanOpenAppListener implements View.OnClickListener {

	final TrafficPlanActivity activity;

	TrafficPlanOpenAppListener(TrafficPlanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (activity.checkApp("com.norsato", "com.norsato.ui.WelcomeActivity")) {
			final Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.norsato", "com.norsato.ui.WelcomeActivity"));
			// FLAG_ACTIVITY_NEW_TASK starts the other app in its own task rather than on this
			// activity's stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} else
			activity.showDialog(1);
	}

}
