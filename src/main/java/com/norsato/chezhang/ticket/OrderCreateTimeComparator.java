/*
 * Sorts orders by create time with the newest first.
 */
package com.norsato.chezhang.ticket;

import java.util.Comparator;

final class OrderCreateTimeComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        Order op1 = (Order) o1;
        Order op2 = (Order) o2;
        // A null order or a null create time on either side makes the pair compare as equal.
        if (null == op1 || null == op1.getCreateTime() || null == op2 || null == op2.getCreateTime()) {
            return 0;
        } else {
            // The arguments are swapped so that later create times sort first.
            return op2.getCreateTime().compareTo(op1.getCreateTime());
        }
    }
}
