/*
 * Counts a shake when large readings come close together: the largest axis of each reading above
 * 14 is summed while readings arrive within 200 ms of the last, and a sum of 45 fires and resets,
 * e.g. 16, 16, 16 gives 48.
 */
package com.norsato.chezhang.ui.model;

/**
 * 摇一摇检测：短时间内连续的较大加速度累计达到阈值即视为一次摇动
 */
public class RockHandler {
    int sum;
    long timestamp;
    /**
     * Readings are ignored for 2 s after creation or reset, and pause blocks them until reset is
     * called.
     */
    long nextRock = System.currentTimeMillis() + 2000;

    public boolean onRock(int x, int y, int z) {
        if (nextRock > System.currentTimeMillis()
                || (x <= 14 && y <= 14 && z <= 14))
            return false;

        int m = Math.max(x, y);
        m = Math.max(m, z);

        if (timestamp + 200 > System.currentTimeMillis()) {
            sum += m;
        } else {
            sum = m;
        }

        timestamp = System.currentTimeMillis();

        if (sum >= 45) {
            sum = 0;
            return true;
        }

        return false;
    }

    public void pause() {
        nextRock = Long.MAX_VALUE;
    }

    public void reset() {
        nextRock = System.currentTimeMillis() + 2000;
    }

}
