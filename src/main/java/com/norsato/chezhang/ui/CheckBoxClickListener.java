/*
 * Click handler for one coupon row's checkbox that keeps at most one coupon checked. The coupon
 * activity holds the currently checked box in checkedBox and the chosen coupons in
 * selectedCoupons. The key given at construction names this row's coupon, and beinList is used to
 * find the coupon for a key in a list.
 */
package com.norsato.chezhang.ui;

import android.view.View;
import android.widget.CheckBox;

final class CheckBoxClickListener implements View.OnClickListener {
	final OrderFillCouponActivity.CouponAdapter holder;
	private final String prefKey;

	CheckBoxClickListener(OrderFillCouponActivity.CouponAdapter holder, String key) {
		this.holder = holder;
		this.prefKey = key;
	}

	@Override
	public final void onClick(View view) {
		// CheckBox toggles before calling its click listener, so isChecked already gives the new
		// state.
		if (((CheckBox) view).isChecked()) {
			// Only one box may stay checked: uncheck and deselect the previous one
			if (holder.couponActivity.checkedBox != null && holder.couponActivity.checkedBox != view) {
				holder.couponActivity.checkedBox.setChecked(false);
				// The previous coupon is found by the key kept in its box's tag, which was stored
				// when that box was checked.
				holder.couponActivity.selectedCoupons.remove(holder.couponActivity.beinList(holder.couponActivity.selectedCoupons, holder.couponActivity.checkedBox.getTag().toString()));
			}
			holder.couponActivity.selectedCoupons.add(holder.couponActivity.beinList(holder.couponActivity.availableCoupons, prefKey));
			holder.couponActivity.checkedBox = (CheckBox) view;
			// Storing the key in the tag lets a later click on another box find and remove this
			// coupon.
			holder.couponActivity.checkedBox.setTag(prefKey);
		} else {
			// Unchecking keeps checkedBox pointing at this box; the != view test above handles
			// rechecking it.
			holder.couponActivity.selectedCoupons.remove(holder.couponActivity.beinList(holder.couponActivity.selectedCoupons, prefKey));
		}
	}
}
