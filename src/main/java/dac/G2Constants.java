/*
 * Shared constants: version and release labels, plus day, hour and half-hour lengths in
 * milliseconds.
 */
package dac;

public class G2Constants {

    public static final String version = "5.3.60";
    public static final String RELEASE_DATE = "12 October 2026";

    public static final long ONE_DAY = 1000L * 60 * 60 * 24;
    public static final int ONE_HOUR = 1000 * 60 * 60;
    public static final int HALF_HOUR = 1000 * 60 * 30;
}
