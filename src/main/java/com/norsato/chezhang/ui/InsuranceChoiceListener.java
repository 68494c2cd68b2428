/*
 * Click handler that stores its insurance type id, fixed at construction, as the activity's
 * selectedTypeId; it ignores the clicked view.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class InsuranceChoiceListener implements View.OnClickListener {
	final OrderInsuranceInfoActivity activity;
	private final int id;

	InsuranceChoiceListener(OrderInsuranceInfoActivity activity, int v) {
		this.activity = activity;
		this.id = v;
	}

	@Override
	public final void onClick(View view) {
		activity.selectedTypeId = this.id;
	}
}
