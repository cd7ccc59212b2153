package dac.remote;

import java.io.Serializable;

/** Trim of a line: its percent (0.0 when none) and primary device id (-1 when none). */
public class TrimSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double trimPercent;
    private final int primaryId;

    public TrimSettings(double trimPercent, int primaryId) {
        this.trimPercent = trimPercent;
        this.primaryId = primaryId;
    }

    public double getTrimPercent() {
        return trimPercent;
    }

    public int getPrimaryId() {
        return primaryId;
    }
}
