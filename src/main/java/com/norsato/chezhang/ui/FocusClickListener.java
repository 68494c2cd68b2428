/*
 * Turns gaining focus into a click on the view given at construction, which may not be the view
 * that gained focus.
 */
package com.norsato.chezhang.ui;

import android.view.View;

final class FocusClickListener implements View.OnFocusChangeListener {
	final OrderRefundCauseActivity activity;
	private final View focusView;

	FocusClickListener(OrderRefundCauseActivity activity, View v) {
		this.activity = activity;
		this.focusView = v;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		// Losing focus does nothing.
		if (hasFocus) {
			focusView.performClick();
		}
	}
}
