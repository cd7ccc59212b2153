/*
 * Checks that Util.getSQLTime keeps the order of epoch milliseconds by stepping a clock across
 * rollovers and asserting that each packed value is greater than the one before.
 */
package dac.util;

import org.junit.jupiter.api.Test;

import java.util.Calendar;

import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilTest {

    /** Times across each field's rollover, and across noon, pack to rising numbers. */
    @Test
    void getSQLTimeKeepsTheOrderOfTimes() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2025, Calendar.DECEMBER, 31, 23, 59, 59);
        c.set(Calendar.MILLISECOND, 999);
        long t = c.getTimeInMillis();
        // The first step of 1 takes 23:59:59.999 on 31 December to midnight, rolling every field
        // up to the year.
        long[] steps = {0, 1, 999, 59_000, 3_540_000, 39_600_000, 1, 43_199_999, 1,
            2_592_000_000L, 31_536_000_000L};
        long previous = Long.MIN_VALUE;
        for (long step : steps) {
            t += step;
            long packed = Util.getSQLTime(t);
            assertTrue(packed > previous, "time " + t);
            previous = packed;
        }
    }
}
