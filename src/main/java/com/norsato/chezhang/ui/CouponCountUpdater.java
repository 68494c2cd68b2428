/*
 * Shows the loaded voucher amount and coupon count on the coupon activity. CouponLoadTask fills
 * prices and selectedType first, then posts this class through View.post, so it runs on the UI
 * thread.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.app.AppUtil;

final class CouponCountUpdater implements Runnable {

	final CouponLoadTask loader;

	CouponCountUpdater(CouponLoadTask loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		loader.activity.loaded = true;
		// Both views start hidden. Each is shown again only when its value is positive, so a zero
		// amount or a zero count leaves its view hidden.
		loader.activity.hideView(loader.activity.djNumView, loader.activity.yhNumView);
		if (loader.activity.prices[0] > 0) {
			// Formats prices[0] with AppUtil.formatPrice and appends a fixed suffix character.
			loader.activity.djNumView.setText((new StringBuilder(String.valueOf(AppUtil.formatPrice(Double.valueOf(loader.activity.prices[0]))))).append("\u5143").toString());
			loader.activity.showView(loader.activity.djNumView);
		}
		if (loader.activity.selectedType > 0) {
			// Shows selectedType as text followed by a fixed suffix character.
			loader.activity.yhNumView.setText((new StringBuilder(String.valueOf((new StringBuilder(String.valueOf(loader.activity.selectedType))).toString()))).append("\u5f20").toString());
			loader.activity.showView(loader.activity.yhNumView);
		}
	}
}
