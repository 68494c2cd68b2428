package com.norsato.chezhang.ui;

/**
 * refreshes my subscription list after its data has been loaded
 */
final class AttentionListRefresher implements Runnable {

	final AttentionLoader loader;

	AttentionListRefresher(AttentionLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		// Runs on the handler after AttentionLoader has loaded the groups and called setTop.
		loader.activity.adapter.setData(loader.activity.groups);
		loader.activity.setListViewHeightBasedOnChildren(loader.activity.lvMyAttention);
	}
}
