package dac.data;

import java.io.Serializable;

/**
 * One activity log record (table 14): the blender it belongs to (party), the attribute that
 * changed and its new value. For alarm records the new value 10012 means silenced, 10013 means
 * cleared, and any other value is the active alarm code.
 */
public class ActivityData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The generic "alarm" attribute, given for alarm codes that have no attribute of their own. */
    private static final short GENERIC_ALARM = 15;

    private short party;
    private short attribute;
    private long newValue;

    public short getParty() {
        return party;
    }

    public void setParty(short party) {
        this.party = party;
    }

    public short getAttribute() {
        return attribute;
    }

    public void setAttribute(short attribute) {
        this.attribute = attribute;
    }

    public long getNewValue() {
        return newValue;
    }

    public void setNewValue(long newValue) {
        this.newValue = newValue;
    }

    /**
     * Activity attribute of a 7-bit blender alarm code: hopper codes 1-12 give 54-65, batch, bail
     * out and dump (13-15) give 45-47, codes 16-30 give 66-80, the LIW codes 48-58 give 900-910
     * and the flexbus codes 64-67 give 916-919. Any other code gives the generic 15.
     */
    public static short getAlarmAttr(int alarmCode) {
        if (alarmCode >= 1 && alarmCode <= 12) {
            return (short) (alarmCode + 53);
        }
        if (alarmCode >= 13 && alarmCode <= 15) {
            return (short) (alarmCode + 32);
        }
        if (alarmCode >= 16 && alarmCode <= 30) {
            return (short) (alarmCode + 50);
        }
        if ((alarmCode >= 48 && alarmCode <= 58) || (alarmCode >= 64 && alarmCode <= 67)) {
            return (short) (alarmCode + 852);
        }
        return GENERIC_ALARM;
    }

    /** True for an attribute that getAlarmAttr gives for a specific alarm code (not 15). */
    public static boolean isAlarmCode(short attr) {
        if (attr == GENERIC_ALARM) {
            return false;
        }
        for (int code = 0; code < 128; code++) {
            if (getAlarmAttr(code) == attr) {
                return true;
            }
        }
        return false;
    }
}
