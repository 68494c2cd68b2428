/*
 * Runnable that calls routeService.reload for the index activity on whichever thread runs it.
 */
package com.norsato.chezhang.ui;

final class ReloadRunnable implements Runnable {
	final IndexActivity activity;

	ReloadRunnable(IndexActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.routeService.reload();
	}
}
