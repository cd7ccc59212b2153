package dac.screens.yield;

/**
 * A layer's share of the line volume under gauge control: its throughput over its SG, against
 * the line's total volume. The screen pushes every value into it.
 */
public class PercentYieldTag {

    private final short id;
    private long thruput;
    private double specificGravity;
    private double totalVolume;

    public PercentYieldTag(LineDevice device) {
        id = device.getId();
        thruput = device.getThruput();
    }

    public short getId() {
        return id;
    }

    public void setThruput(long thruput) {
        this.thruput = thruput;
    }

    public void setSpecificGravity(double specificGravity) {
        this.specificGravity = specificGravity;
    }

    /** Σ throughput / SG over the layers that have an SG. */
    public void setTotalVolume(double totalVolume) {
        this.totalVolume = totalVolume;
    }

    /** Percent by volume (12.5 = 12.5 %); 0 without an SG or a total. */
    public double getDisplayValue() {
        if (specificGravity == 0 || totalVolume == 0) {
            return 0;
        }
        return 100.0 * (thruput / specificGravity) / totalVolume;
    }
}
