/*
 * Sorts orders by expire time, earliest first, taking it from the order itself for a BookOrder and
 * from its go coach otherwise.
 */
package com.norsato.chezhang.ticket;

import java.util.Comparator;
import java.util.Date;

final class OrderDateComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        Order op1 = (Order) o1;
        Order op2 = (Order) o2;

        Date ct1 = op1 instanceof BookOrder ? ((BookOrder) op1).getExpireTime() : op1
                .getGoCoach().getExpireTime();
        Date ct2 = op2 instanceof BookOrder ? ((BookOrder) op2).getExpireTime() : op2
                .getGoCoach().getExpireTime();

        // A null first time sorts after the other; a null second time sorts the first one before
        // it.
        if (null == ct1) {
            return 1;
        } else if (null == ct2 || ct1.before(ct2)) {
            return -1;
        } else if (ct2.before(ct1)) {
            return 1;
        } else if (op1.getCreateTime().before(op2.getCreateTime())) {
            return 1;
        } else {
            return -1;
        }
    }
}
