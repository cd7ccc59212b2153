package dac.data;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActivityDataTest {

    /**
     * Every specific attribute is an alarm code and belongs to one alarm code only, since the plant
     * view maps attributes back to codes; the generic 15 and the attributes around the table are not.
     */
    @Test
    void isAlarmCodeMatchesTheAlarmTable() {
        Set<Short> seen = new HashSet<>();
        for (int code = 0; code < 128; code++) {
            short attr = ActivityData.getAlarmAttr(code);
            if (attr != 15) {
                assertTrue(ActivityData.isAlarmCode(attr), "code " + code);
                assertTrue(seen.add(attr), "attribute " + attr + " twice");
            }
        }
        assertEquals(45, seen.size());
        for (int attr : new int[] {15, 44, 48, 53, 81, 899, 911, 915, 920}) {
            assertFalse(ActivityData.isAlarmCode((short) attr), "attribute " + attr);
        }
    }
}
