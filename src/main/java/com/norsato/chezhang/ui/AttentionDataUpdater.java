package com.norsato.chezhang.ui;

/**
 * refreshes my subscription list when loading my subscription data finished
 */
final class AttentionDataUpdater implements Runnable {

	final MyAttentionActivity activity;

	AttentionDataUpdater(MyAttentionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Set the data first so the height is measured from the new rows.
		activity.adapter.setData(activity.groups);
		activity.setListViewHeightBasedOnChildren(activity.lvMyAttention);
	}
}
