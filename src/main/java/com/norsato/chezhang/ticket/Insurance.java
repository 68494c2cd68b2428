/*
 * Two fixed insurance premium choices of 2 and 5, each given as two NameItem constants: one keyed
 * by a code string and one labelled by amount. Each set is grouped in its own array.
 */
package com.norsato.chezhang.ticket;

import com.norsato.tern.NameItem;

public interface Insurance {
    // 保费类型
    public static final NameItem INSURANCE_2 = new NameItem("10100961", 2);
    public static final NameItem INSURANCE_5 = new NameItem("10100962", 5);

    public static final NameItem[] INSURANCE_ALL = { INSURANCE_2, INSURANCE_5 };

    // 保费类型（按金额命名）
    public static final NameItem INSURANCE_TWO = new NameItem("2元", 2);
    public static final NameItem INSURANCE_FIVE = new NameItem("5元", 5);
    public static final NameItem[] INSURANCES = { INSURANCE_TWO, INSURANCE_FIVE };
}
