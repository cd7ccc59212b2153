package dac.data;

import java.io.Serializable;

/**
 * Record of the line table (code 3): the line SG (thousandths; 0 means calculated from the
 * devices), the width type (1 = lay-flat), the ids of the 12 device slots (0 = empty) and the
 * three line rules.
 */
public class LineData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int specificGravity;
    private int widthType;
    private final short[] ids = new short[12];
    private final int[] rules = new int[3];

    public int getSpecificGravity() {
        return specificGravity;
    }

    public void setSpecificGravity(int specificGravity) {
        this.specificGravity = specificGravity;
    }

    public int getWidthType() {
        return widthType;
    }

    public void setWidthType(int widthType) {
        this.widthType = widthType;
    }

    public short getId(int slot) {
        return ids[slot];
    }

    public void setId(short id, int slot) {
        ids[slot] = id;
    }

    public int getRule(int index) {
        return rules[index];
    }

    public void setRule(int value, int index) {
        rules[index] = value;
    }
}
