/*
 * Loads the member's big logo on the running thread and stores it on the activity. It then posts
 * BigLogoPostRunnable through unLoginView so the result is shown on that view's thread.
 */
package com.norsato.chezhang.ui;

final class LoadBigLogoRunnable implements Runnable {
	final MineActivity activity;

	LoadBigLogoRunnable(MineActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.bigLogo = activity.member
				.loadBigLogo(false);
		activity.unLoginView
				.post(new BigLogoPostRunnable(
						this));
	}
}
