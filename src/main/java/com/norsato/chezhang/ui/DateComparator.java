/*
 * Orders coupons newest first. A coupon with an earlier date sorts after one with a later date,
 * and equal dates compare as 0.
 */
package com.norsato.chezhang.ui;

import com.norsato.chezhang.user.Coupon;

import java.util.Comparator;

final class DateComparator implements Comparator<Coupon> {

	@Override
	public final int compare(Coupon lhs, Coupon rhs) {
		if (lhs.getDate().before(rhs.getDate())) {
			return 1;
		} else if (rhs.getDate().before(lhs.getDate())) {
			return -1;
		} else {
			return 0;
		}
	}
}
