/*
 * Click handler that loads more achieve records.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class VoucherClickListener implements View.OnClickListener {

	final MyCouponVoucherActivity activity;

	VoucherClickListener(MyCouponVoucherActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Checks only achieveAllLoaded; no loading flag is checked here. Once all records are
		// loaded, clicks do nothing.
		if (!activity.achieveAllLoaded)
			activity.new AchieveRecordTask(activity).execute(new String[0]);
	}
}
