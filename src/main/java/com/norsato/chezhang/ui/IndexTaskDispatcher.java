/*
 * Background task for the index activity. It reads operationType when it runs, not when it is
 * created, and calls the matching processor: 1 processTopAdd, 2 processBottomAdd, 3
 * processBottomImager, 5 processCheckUpdate. Any other value, including 4, does nothing.
 */
package com.norsato.chezhang.ui;

final class IndexTaskDispatcher implements Runnable {
	final IndexActivity activity;

	IndexTaskDispatcher(IndexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (activity.operationType) {
		case 1: {
			activity.processTopAdd(activity.operationType);
			break;
		}
		case 2: {
			activity.processBottomAdd(activity.operationType);
			break;
		}
		case 3: {
			activity.processBottomImager(activity.operationType);
			break;
		}
		case 5: {
			activity.processCheckUpdate(activity.operationType);
			break;
		}
		}
	}
}
