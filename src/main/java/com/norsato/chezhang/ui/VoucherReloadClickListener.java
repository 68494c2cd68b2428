/*
 * Click handler that loads more use records.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class VoucherReloadClickListener implements View.OnClickListener {

	final MyCouponVoucherActivity activity;

	VoucherReloadClickListener(MyCouponVoucherActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Checks only useAllLoaded; no loading flag is checked here. Once all records are loaded,
		// clicks do nothing.
		if (!activity.useAllLoaded)
			activity.new UseRecordTask(activity).execute(new String[0]);
	}
}
