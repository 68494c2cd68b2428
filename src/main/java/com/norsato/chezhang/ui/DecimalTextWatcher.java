/*
 * Limits the coupon activity's amount field to two decimal places by trimming the text as it
 * changes; the before and after hooks are empty.
 */
package com.norsato.chezhang.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class DecimalTextWatcher implements TextWatcher {
	final OrderFillCouponActivity activity;

	DecimalTextWatcher(OrderFillCouponActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keep at most two digits after the decimal point
		if (s.toString().contains(".") && s.length() - 1 - s.toString().indexOf(".") > 2) {
			// Example: "12.345" has its point at index 2 and length 6, so 6-1-2=3 digits follow,
			// and subSequence(0, 5) gives "12.34".
			s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
			// setText fires this watcher again, but the shorter text fails the check, so the
			// process stops.
			this.activity.amountEdit.setText(s);
			// Moves the cursor to the end, because setText otherwise resets it.
			this.activity.amountEdit.setSelection(s.length());
		}
	}
}
