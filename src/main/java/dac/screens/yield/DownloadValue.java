package dac.screens.yield;

/**
 * One device id and the value an editor returns for it. The unit is the list's: raw throughput,
 * hundredths of a volt or hundredths of a percent.
 */
public class DownloadValue {

    private final short id;
    private final Number value;

    public DownloadValue(short id, Number value) {
        this.id = id;
        this.value = value;
    }

    public short getId() {
        return id;
    }

    public Number getValue() {
        return value;
    }
}
