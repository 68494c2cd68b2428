/*
 * Loads the user's route groups, from local storage when offline or from the member's favor routes
 * when online. setTop moves followed groups to the top, and the result goes to the activity's
 * handler as message 5.
 */
package com.norsato.chezhang.ui;

import android.os.Message;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.sns.RouteGroup;

import java.util.ArrayList;
import java.util.List;

final class LoadMyXqRunnable implements Runnable {
	final JoinXianquanActivity activity;

	LoadMyXqRunnable(JoinXianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Message msg = activity.messageHandler
				.obtainMessage();
		msg.what = 5;
		new ArrayList<RouteGroup>();
		if (activity.hasNoNet()) {
			activity.myXqs = activity
					.getLocalMyXqs();
		} else {
			activity.myXqs = activity.member
					.getFavorRoutes();
			BuyApplication.logger.info("==》getFavorRoutes");
		}
		// 把关注置顶显示
		List<RouteGroup> result = activity
				.setTop(activity.myXqs);
		// A null result from setTop is reported as failArg, and the handler then hides the list.
		msg.arg1 = result == null ? activity.failArg
				: activity.successArg;
		msg.obj = result;
		activity.messageHandler
				.sendMessage(msg);
		// The result is recorded locally after the message is sent, even when it is null.
		activity.recordLocalMyXqs(result);
	}
}
