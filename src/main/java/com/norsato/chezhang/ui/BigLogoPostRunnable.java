/*
 * Finishes a big-logo load on the view's thread after LoadBigLogoRunnable fetched the image: it
 * caches and shows the image, or reports failure.
 */
package com.norsato.chezhang.ui;

final class BigLogoPostRunnable implements Runnable {
	final LoadBigLogoRunnable loader;

	BigLogoPostRunnable(LoadBigLogoRunnable loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		// The loading flag is cleared before the lifecycle check, so it is reset even when the
		// activity is going away.
		loader.activity.bigLogoLoading = false;
		if (loader.activity.isFinishing()
				|| loader.activity
						.isDestroyed()) {
			return;
		}
		loader.activity
				.closeLoadDialog();
		if (loader.activity.bigLogo != null) {
			loader.activity
					.putCache("big"
							+ loader.activity.member
									.getKey().getId(),
							loader.activity.bigLogo);
			loader.activity
					.showBigLogo(loader.activity.bigLogo);
			loader.activity.skipCacheForBigLogo = false;
		} else {
			loader.activity.showmsg("大图加载失败~");
		}
	}
}
