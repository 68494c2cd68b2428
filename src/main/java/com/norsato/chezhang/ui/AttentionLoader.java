/*
 * Loads the subscription groups into the activity and calls setTop. It then posts
 * AttentionListRefresher through the activity's handler so the list shows the new data.
 */
package com.norsato.chezhang.ui;

/**
 * load my subscription data runnable
 */
final class AttentionLoader implements Runnable {

	final MyAttentionActivity activity;

	AttentionLoader(MyAttentionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.getLoacalGroup();
		activity.setTop();
		// With no handler the data is still loaded, but the list is not refreshed.
		if (null != activity.handler) {
			activity.handler.post(new AttentionListRefresher(this));
		}
	}
}
