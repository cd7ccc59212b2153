package dac.data;

import java.io.Serializable;

/**
 * Targets of one device on a line: target percent in tenths, material and machine SGs in
 * thousandths.
 */
public class ExtrusionDeviceState implements Serializable {
    private static final long serialVersionUID = 1L;

    private int targetPercent;
    private final int[] materialSGs = new int[12];
    private int machineSG;

    public int getTargetPercent() {
        return targetPercent;
    }

    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public int getMaterialSG(int slot) {
        return materialSGs[slot];
    }

    public void setMaterialSG(int value, int slot) {
        materialSGs[slot] = value;
    }

    public int getMachineSG() {
        return machineSG;
    }

    public void setMachineSG(int machineSG) {
        this.machineSG = machineSG;
    }
}
