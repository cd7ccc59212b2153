package dac.screens.yield;

/**
 * A layer's share of the line throughput, in tenths of a percent (255 = 25.5 %). It follows its
 * own device's throughput and the line total that TotalThruput hands it.
 */
public class PercentageTag implements LineDevice.ThruputListener {

    private final short id;
    private long thruput;
    private long lineThruput;

    public PercentageTag(LineDevice device) {
        id = device.getId();
        thruput = device.getThruput();
        device.addThruputListener(this);
    }

    public short getId() {
        return id;
    }

    @Override
    public void thruputChanged(LineDevice device) {
        thruput = device.getThruput();
    }

    public void setLineThruput(long lineThruput) {
        this.lineThruput = lineThruput;
    }

    /** The share in tenths of a percent, rounded; 0 while the line total is 0. */
    public Long getDisplayValue() {
        return lineThruput > 0 ? Math.round(1000.0 * thruput / lineThruput) : 0L;
    }
}
