package dac.data;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import dac.util.Util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Record of the blender table (code 0). The description and the tags are 20 characters wide and
 * the material codes 10, padded with spaces; a new record holds blanks, so the getters never
 * return null. Tags are numbered 1 to 7 (1 recipe, 2 operator, 3 work order, 4 line recipe,
 * 5 line, 6 retrieval time, 7 daily); slots 0 to 11. Totals are in native units (tenths of a gram).
 */
public class BlenderData implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DESC_WIDTH = 20;
    private static final int TAG_WIDTH = 20;
    private static final int MAT_CODE_WIDTH = 10;
    private static final int TAGS = 8;
    private static final int SLOTS = 12;

    private DeviceState state = DeviceState.OFF_LINE;
    private DeviceType deviceType = DeviceType.BLENDER;
    private String desc = pad("", DESC_WIDTH);
    private final String[] tagValues = new String[TAGS];
    private final String[] matCodes = new String[SLOTS];
    private final MaterialType[] matTypes = new MaterialType[SLOTS];
    private final short[] matSettings = new short[SLOTS];
    private final long[][] changeTagTotals = new long[TAGS][SLOTS];
    private final long[][] logTagTotals = new long[TAGS][SLOTS];
    private final long[] changeTagTimes = new long[TAGS];
    private short liwAlternate;
    private Short[] mgfIds = new Short[0];

    public BlenderData() {
        Arrays.fill(tagValues, pad("", TAG_WIDTH));
        Arrays.fill(matCodes, pad("", MAT_CODE_WIDTH));
        Arrays.fill(matTypes, MaterialType.OFF);
    }

    /** Util.pad, with null taken as blank. */
    static String pad(String s, int width) {
        return Util.pad(s == null ? "" : s, width);
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = pad(desc, DESC_WIDTH);
    }

    public String getTagValue(int tag) {
        return tagValues[tag];
    }

    public void setTagValue(String value, int tag) {
        tagValues[tag] = pad(value, TAG_WIDTH);
    }

    public String getMatCode(int slot) {
        return matCodes[slot];
    }

    public void setMatCode(String code, int slot) {
        matCodes[slot] = pad(code, MAT_CODE_WIDTH);
    }

    /** True when the slot holds a material code that is not blank. */
    public boolean hasMatCode(int slot) {
        return !matCodes[slot].trim().isEmpty();
    }

    public MaterialType getMatType(int slot) {
        return matTypes[slot];
    }

    public void setMatType(MaterialType type, int slot) {
        matTypes[slot] = type;
    }

    public short getMatSetting(int slot) {
        return matSettings[slot];
    }

    public void setMatSetting(short setting, int slot) {
        matSettings[slot] = setting;
    }

    /** The slot's total saved when the tag last changed. */
    public long getChangeTagTotal(int tag, int slot) {
        return changeTagTotals[tag][slot];
    }

    /** The slot's total logged at the tag. */
    public long getLogTagTotal(int tag, int slot) {
        return logTagTotals[tag][slot];
    }

    /** When the tag value last changed, in milliseconds on the server clock. */
    public long getChangeTagTime(int tag) {
        return changeTagTimes[tag];
    }

    public void setChangeTagTime(long ms, int tag) {
        changeTagTimes[tag] = ms;
    }

    /** Id of the LIW alternate device; 0 when there is none. */
    public short getLiwAlternate() {
        return liwAlternate;
    }

    public void setLiwAlternate(short liwAlternate) {
        this.liwAlternate = liwAlternate;
    }

    /** Ids of the linked MGF devices; empty, never null, when there are none. */
    public Short[] getMgfIds() {
        return mgfIds;
    }

    public void setMgfIds(Short[] mgfIds) {
        this.mgfIds = mgfIds == null ? new Short[0] : mgfIds;
    }
}
