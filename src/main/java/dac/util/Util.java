package dac.util;

import java.util.Calendar;

/** Text padding and the packed time that the activity log's SQL compares. */
public final class Util {

    private Util() {
    }

    /** The text left-aligned, padded with spaces to the width; a longer text is kept whole. */
    public static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** The number right-aligned, padded with spaces to the width. */
    public static String pad(int value, int width) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < width) {
            sb.insert(0, ' ');
        }
        return sb.toString();
    }

    /**
     * Packs a time into year * 10^13 + month * 10^11 + day * 10^9 + hour * 10^7 + minute * 10^5
     * + second * 10^3 + millisecond, in the default time zone with months 1 to 12, as the
     * activity table's year..millisecond columns are filled. Numeric order is time order.
     */
    public static long getSQLTime(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.YEAR) * 10_000_000_000_000L
                + (c.get(Calendar.MONTH) + 1) * 100_000_000_000L
                + c.get(Calendar.DAY_OF_MONTH) * 1_000_000_000L
                + c.get(Calendar.HOUR_OF_DAY) * 10_000_000L
                + c.get(Calendar.MINUTE) * 100_000L
                + c.get(Calendar.SECOND) * 1_000L
                + c.get(Calendar.MILLISECOND);
    }
}
