package dac.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Current targets of an extrusion line and of its devices. The name is padded to 20 characters
 * like LineKey's; target line speed is the raw count (speed per minute = value / CPL * 60).
 */
public class ExtrusionLineState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private int targetLineSpeed;
    private double targetYield;
    private float gaugeWidth;
    private float targetGauge;
    private float sheetWidth;
    private float sheetWeight;
    private final Map<Short, ExtrusionDeviceState> devices = new HashMap<>();

    public ExtrusionLineState(String name) {
        this.name = BlenderData.pad(name, LineKey.NAME_WIDTH);
    }

    public String getName() {
        return name;
    }

    public int getTargetLineSpeed() {
        return targetLineSpeed;
    }

    public void setTargetLineSpeed(int targetLineSpeed) {
        this.targetLineSpeed = targetLineSpeed;
    }

    public double getTargetYield() {
        return targetYield;
    }

    public void setTargetYield(double targetYield) {
        this.targetYield = targetYield;
    }

    public float getGaugeWidth() {
        return gaugeWidth;
    }

    public void setGaugeWidth(float gaugeWidth) {
        this.gaugeWidth = gaugeWidth;
    }

    public float getTargetGauge() {
        return targetGauge;
    }

    public void setTargetGauge(float targetGauge) {
        this.targetGauge = targetGauge;
    }

    public float getSheetWidth() {
        return sheetWidth;
    }

    public void setSheetWidth(float sheetWidth) {
        this.sheetWidth = sheetWidth;
    }

    public float getSheetWeight() {
        return sheetWeight;
    }

    public void setSheetWeight(float sheetWeight) {
        this.sheetWeight = sheetWeight;
    }

    /** State of one device on the line, or null when the device is not on it. */
    public ExtrusionDeviceState getDeviceState(short deviceId) {
        return devices.get(deviceId);
    }

    public void setDeviceState(short deviceId, ExtrusionDeviceState s) {
        devices.put(deviceId, s);
    }
}
