package dac.screens.yield;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import com.maguire.gg.common.XCMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntToDoubleFunction;

/**
 * One device (layer) of the yield screen's line with the values the screen reads from the server,
 * plus its linked MGF devices. Throughput is raw (tenths of a gram per hour), voltage in
 * hundredths of a volt, target percent in tenths, offset in hundredths of a percent and material
 * SG in thousandths. Setting the throughput or PTR/CPL notifies the listeners at once, because
 * the screen reads the totals on the next line.
 */
public class LineDevice {

    /** Told when a device's throughput is set. */
    public interface ThruputListener {
        void thruputChanged(LineDevice device);
    }

    private static final int SLOTS = 12;

    private final short id;
    private int xcState;
    private DeviceState state = DeviceState.OFF_LINE;
    private XCMode mode = XCMode.OFF;
    private DeviceType machineType = DeviceType.BLENDER;
    private long thruput;
    private double sg;
    private int batchWeight;
    private final String[] matName = new String[SLOTS];
    private final MaterialType[] matType = new MaterialType[SLOTS];
    private final int[] matSetting = new int[SLOTS];
    private final int[] matSG = new int[SLOTS];
    private int targetPercent;
    private int layerOffset;
    private int voltage;
    private int color;
    private int alarmCode;
    private String description = "";
    private String recipeName = "";
    private byte weightUnit;
    private boolean xofSupport;
    private int ptr;
    private int cpl;
    private LineDevice liwAlternate;
    private final List<LineDevice> mgfs = new ArrayList<>();
    // Sets, because the screen adds the same listener on every rebuild and removes it only once.
    private final Set<ThruputListener> thruputListeners = new LinkedHashSet<>();
    private final Set<LineSpeed> lineSpeedListeners = new LinkedHashSet<>();

    public LineDevice(short id) {
        this.id = id;
        Arrays.fill(matName, "");
        Arrays.fill(matType, MaterialType.OFF);
    }

    public short getId() {
        return id;
    }

    /** 0 unlocked (voltage control), 1 locked (in throughput), 2 off line. */
    public int getXCState() {
        return xcState;
    }

    public void setXCState(int xcState) {
        this.xcState = xcState;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public XCMode getMode() {
        return mode;
    }

    public void setMode(XCMode mode) {
        this.mode = mode;
    }

    public DeviceType getMachineType() {
        return machineType;
    }

    public void setMachineType(DeviceType machineType) {
        this.machineType = machineType;
    }

    public long getThruput() {
        return thruput;
    }

    public void setThruput(long thruput) {
        this.thruput = thruput;
        for (ThruputListener l : new ArrayList<>(thruputListeners)) {
            l.thruputChanged(this);
        }
    }

    /** Layer SG in g/cm³; 0 means unknown. */
    public double getSG() {
        return sg;
    }

    public void setSG(double sg) {
        this.sg = sg;
    }

    public int getBatchWeight() {
        return batchWeight;
    }

    public void setBatchWeight(int batchWeight) {
        this.batchWeight = batchWeight;
    }

    public String getMatName(int slot) {
        return matName[slot];
    }

    public void setMatName(int slot, String name) {
        matName[slot] = name;
    }

    public MaterialType getMatType(int slot) {
        return matType[slot];
    }

    public void setMatType(int slot, MaterialType type) {
        matType[slot] = type;
    }

    public void setMatSetting(int slot, int setting) {
        matSetting[slot] = setting;
    }

    public int getMatSG(int slot) {
        return matSG[slot];
    }

    public void setMatSG(int slot, int thousandths) {
        matSG[slot] = thousandths;
    }

    /**
     * Share (0..1) of each slot in the blend. Regrind, additive and colour settings are tenths of
     * a percent of the blend (125 = 12.5 %), and the natural slots share what is left in
     * proportion to their settings. Slots that are OFF, unnamed or set to 0 get 0. The shares are
     * scaled to sum to 1 whenever any slot counts.
     */
    public double[] getComponentPercents() {
        double[] part = new double[SLOTS];
        double others = 0;
        double naturals = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (!inRecipe(i)) {
                continue;
            }
            if (matType[i] == MaterialType.NATURAL) {
                naturals += matSetting[i];
            } else {
                part[i] = matSetting[i] / 1000.0;
                others += part[i];
            }
        }
        double rest = Math.max(0, 1 - others);
        double total = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (inRecipe(i) && matType[i] == MaterialType.NATURAL) {
                part[i] = rest * matSetting[i] / naturals;
            }
            total += part[i];
        }
        for (int i = 0; i < SLOTS; i++) {
            part[i] = total > 0 ? part[i] / total : 0;
        }
        return part;
    }

    private boolean inRecipe(int slot) {
        return matType[slot] != MaterialType.OFF && matName[slot].trim().length() != 0
                && matSetting[slot] > 0;
    }

    /**
     * SG of the blend, 1 / Σ(share / material SG) over the named slots; a material without an SG
     * counts as 1.0. Gives 0 (no SG) when no slot counts. getSG() is left as it is.
     */
    public double calculateSG() {
        return calculateSG(i -> matSG[i] / 1000.0);
    }

    /** The same blend SG, with each named slot's material SG (g/cm³) from sgOf. */
    double calculateSG(IntToDoubleFunction sgOf) {
        double[] part = getComponentPercents();
        double volume = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (matName[i].trim().length() != 0) {
                double sg = sgOf.applyAsDouble(i);
                volume += part[i] / (sg != 0 ? sg : 1.0);
            }
        }
        return volume > 0 ? 1 / volume : 0;
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public int getLayerOffset() {
        return layerOffset;
    }

    public void setLayerOffset(int layerOffset) {
        this.layerOffset = layerOffset;
    }

    /** Sets the offset of this device or of the linked MGF with that id. */
    public void setLayerOffset(short deviceId, int offset) {
        LineDevice device = deviceId == id ? this : findMGF(deviceId);
        if (device != null) {
            device.setLayerOffset(offset);
        }
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    /** 1 steady, 2 not steady. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(int alarmCode) {
        this.alarmCode = alarmCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRecipeName() {
        return recipeName;
    }

    public void setRecipeName(String recipeName) {
        this.recipeName = recipeName;
    }

    /** 10 for grams, 1 otherwise. */
    public void setWeightUnit(byte weightUnit) {
        this.weightUnit = weightUnit;
    }

    public void setXOFSupport(boolean xofSupport) {
        this.xofSupport = xofSupport;
    }

    /**
     * True when the device takes the XOF parameter or has linked MGFs, whose offsets the offset
     * editor then sends; the device applies its offset itself.
     */
    public boolean canSendOffset() {
        return xofSupport || hasMGF();
    }

    /** True when the client must take the offset off the throughput it sends. */
    public boolean needsOffsetAdjustment() {
        return !canSendOffset();
    }

    public int getPTR() {
        return ptr;
    }

    public int getCPL() {
        return cpl;
    }

    public void setPTRCPL(int ptr, int cpl) {
        this.ptr = ptr;
        this.cpl = cpl;
        for (LineSpeed l : new ArrayList<>(lineSpeedListeners)) {
            l.lineSpeedChanged(this);
        }
    }

    public void addThruputListener(ThruputListener l) {
        thruputListeners.add(l);
    }

    public void removeThruputListener(ThruputListener l) {
        thruputListeners.remove(l);
    }

    public void addLineSpeedListener(LineSpeed l) {
        lineSpeedListeners.add(l);
    }

    public void removeLineSpeedListener(LineSpeed l) {
        lineSpeedListeners.remove(l);
    }

    public void setLiwAlternate(LineDevice liwAlternate) {
        this.liwAlternate = liwAlternate;
    }

    public void linkMGF(LineDevice mgf) {
        mgfs.add(mgf);
    }

    public boolean hasMGF() {
        return !mgfs.isEmpty();
    }

    /**
     * The linked MGFs in link order, then this device. The offset editor lists them in this
     * order, so the MGFs get their new offsets here before the owner's own entry.
     */
    public List<LineDevice> getMGFList() {
        List<LineDevice> list = new ArrayList<>(mgfs);
        list.add(this);
        return list;
    }

    public LineDevice findMGF(short mgfId) {
        for (LineDevice mgf : mgfs) {
            if (mgf.getId() == mgfId) {
                return mgf;
            }
        }
        return null;
    }
}
