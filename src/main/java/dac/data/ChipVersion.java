package dac.data;

import java.util.Map;

/**
 * Which firmware versions implement which device commands. A command listed here needs at least
 * the given version; versions are compared numerically part by part ("5.10" is above "5.9"). A
 * command that is not listed is implemented by every version.
 */
public final class ChipVersion {

    /** First firmware version of each command; 61 reads the target line speed. */
    private static final Map<Integer, String> FIRST_VERSION = Map.of(61, "5.0");

    private ChipVersion() {
    }

    /** True if the firmware version implements the command; an unreadable version implements none. */
    public static boolean isCommandImplemented(int command, String version) {
        String first = FIRST_VERSION.get(command);
        if (first == null) {
            return true;
        }
        try {
            return compare(version.trim(), first) >= 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
