/*
 * Orders Coach objects by expire time, earliest first; any argument that is not a Coach fails the
 * cast.
 */
package com.norsato.chezhang.ticket;

import java.util.Comparator;

final class CoachDateComparator implements Comparator {

    public final int compare(Object ct1, Object ct2) {
        Coach coach1 = (Coach) ct1;
        Coach coach2 = (Coach) ct2;

        if (coach1.getExpireTime().before(coach2.getExpireTime())) {
            return -1;
        } else if (coach2.getExpireTime().before(coach1.getExpireTime())) {
            return 1;
        }

        // Zero is reached only when neither time is before the other.
        return 0;
    }
}
