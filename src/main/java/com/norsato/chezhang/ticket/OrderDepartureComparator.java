/*
 * Sorts orders by their next relevant time, earliest first: a BookOrder's expire time, or for
 * other orders the go or return coach time chosen against a fixed moment. Orders whose time is
 * null sort last, and a null order compares equal to anything.
 */
package com.norsato.chezhang.ticket;

import java.util.Comparator;
import java.util.Date;

final class OrderDepartureComparator implements Comparator {

    /**
     * Captured once at construction, so every comparison made by this instance uses the same
     * reference moment.
     */
    final Date now = new Date();

    public final int compare(Object o1, Object o2) {
        Order op1 = (Order) o1;
        Order op2 = (Order) o2;

        if (null == op1 || null == op2) {
            return 0;
        }

        Date ct1 = op1 instanceof BookOrder ? ((BookOrder) op1).getExpireTime() : getDepartureTime(op1, now);
        Date ct2 = op2 instanceof BookOrder ? ((BookOrder) op2).getExpireTime() : getDepartureTime(op2, now);

        if (null == ct1) {
            return 1;
        } else if (null == ct2) {
            return -1;
        } else {
            return ct1.compareTo(ct2);
        }
    }

    private Date getDepartureTime(Order op, Date now) {
        Coach coach1 = op.getGoCoach();
        Coach coach2 = op.getReturnCoach();
        // With no return coach, or a go coach still ahead, the go time is used; otherwise both
        // later branches give the return time, e.g. a go coach that left yesterday with a return
        // tomorrow gives tomorrow.
        if (null == coach2 || coach1.getExpireTime().after(now)) {
            return coach1.getExpireTime();
        } else if (coach1.getExpireTime().before(now) && coach2.getExpireTime().after(now)) {
            return coach2.getExpireTime();
        } else {
            return coach2.getExpireTime();
        }
    }
}
