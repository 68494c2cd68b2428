/*
 * Background task for the join activity that reads operationType when it runs and calls the
 * matching processor: 1 update check, 2 ads, 3 recommends, 4 orders. Other values do nothing, and
 * each processor receives the type it was chosen for.
 */
package com.norsato.chezhang.ui;

final class XianquanTaskRunnable implements Runnable {
	final JoinXianquanActivity activity;

	XianquanTaskRunnable(JoinXianquanActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (activity.operationType) {
		case 1: {
			activity.processCheckUpdate(activity.operationType);
			break;
		}
		case 2: {
			activity.processAds(activity.operationType);
			break;
		}
		case 3: {
			activity.processRecommends(activity.operationType);
			break;
		}
		case 4: {
			activity.processOrders(activity.operationType);
			break;
		}
		}
	}
}
