package dac.data;

import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.XCMode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Live image of one blender (table 123): its alarm bytes, rates, totals and extrusion control
 * values. The alarm byte holds the code in its low 7 bits and 0x80 marks it silenced; 0 means no
 * alarm. Rates and totals are in native units, voltages in hundredths of a volt.
 */
public class ShadowBlender implements Serializable {
    private static final long serialVersionUID = 1L;

    private final short id;
    private int alarm;
    private int lastAlarm;
    private long steadyRate;
    private long calculatedThruput;
    private final long[] totals = new long[12];
    private DeviceType deviceType = DeviceType.BLENDER;
    private int yield;
    private double yieldExtended;
    private XCMode xcMode = XCMode.OFF;
    private final short[] hopperSettings = new short[12];
    private int voltage;
    private ECStatus ecStatus = new ECStatus(false, false, false);
    private long thruput;
    private int avgPTR;
    private int cpl;
    private final Map<String, Integer> pValues = new HashMap<>();

    public ShadowBlender(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    /** The alarm byte before the current one. */
    public int getLastAlarm() {
        return lastAlarm;
    }

    public void setLastAlarm(int lastAlarm) {
        this.lastAlarm = lastAlarm;
    }

    public long getSteadyRate() {
        return steadyRate;
    }

    public void setSteadyRate(long steadyRate) {
        this.steadyRate = steadyRate;
    }

    public long getCalculatedThruput() {
        return calculatedThruput;
    }

    public void setCalculatedThruput(long calculatedThruput) {
        this.calculatedThruput = calculatedThruput;
    }

    public long[] getTotals() {
        return totals;
    }

    public void setTotal(long value, int slot) {
        totals[slot] = value;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /** Target yield of a device other than MGF_PLUS. */
    public int getYield() {
        return yield;
    }

    public void setYield(int yield) {
        this.yield = yield;
    }

    /** Target yield of an MGF_PLUS device. */
    public double getYieldExtended() {
        return yieldExtended;
    }

    public void setYieldExtended(double yieldExtended) {
        this.yieldExtended = yieldExtended;
    }

    public XCMode getXCMode() {
        return xcMode;
    }

    public void setXCMode(XCMode xcMode) {
        this.xcMode = xcMode;
    }

    public short getHopperSetting(int index) {
        return hopperSettings[index];
    }

    public void setHopperSetting(short value, int index) {
        hopperSettings[index] = value;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public ECStatus getECStatus() {
        return ecStatus;
    }

    public void setECStatus(ECStatus ecStatus) {
        this.ecStatus = ecStatus;
    }

    public long getThruput() {
        return thruput;
    }

    public void setThruput(long thruput) {
        this.thruput = thruput;
    }

    public int getAvgPTR() {
        return avgPTR;
    }

    public void setAvgPTR(int avgPTR) {
        this.avgPTR = avgPTR;
    }

    public int getCPL() {
        return cpl;
    }

    public void setCPL(int cpl) {
        this.cpl = cpl;
    }

    /** True once the device has reported the named parameter. */
    public boolean hasParameter(String name) {
        return pValues.containsKey(name);
    }

    /** Value of the named parameter; 0 when the device has not reported it. */
    public int getPValue(String name) {
        return pValues.getOrDefault(name, 0);
    }

    public void setPValue(String name, int value) {
        pValues.put(name, value);
    }
}
