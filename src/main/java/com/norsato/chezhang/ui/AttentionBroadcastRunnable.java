/*
 * Runnable wrapper that only calls the attention activity's processBroadcast when it is run.
 */
package com.norsato.chezhang.ui;

final class AttentionBroadcastRunnable implements Runnable {
	final MyAttentionActivity activity;

	AttentionBroadcastRunnable(
			MyAttentionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.processBroadcast();
	}
}
