/*
 * Fixed coupon constants, each an InsuranceType pairing a string with the amount 2 or 5.
 */
package com.norsato.chezhang.ticket;

import com.norsato.tern.InsuranceType;

/**
 * 优惠卷类型。
 */
public interface CouponTypes {

    final static InsuranceType COUPON_CODE_2 = new InsuranceType("10100961", 2);
    final static InsuranceType COUPON_CODE_5 = new InsuranceType("10100962", 5);

    /**
     * Both arrays list the 2 entry before the 5 entry, so the same index gives the same amount.
     */
    static final InsuranceType[] COUPON_CODES = new InsuranceType[]{COUPON_CODE_2, COUPON_CODE_5};

    static final InsuranceType COUPON_2 = new InsuranceType("2元", 2);

    static final InsuranceType COUPON_5 = new InsuranceType("5元", 5);

    static final InsuranceType[] COUPON_ITEMS = new InsuranceType[]{COUPON_2, COUPON_5};

}
