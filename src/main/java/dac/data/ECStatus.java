package dac.data;

import java.io.Serializable;

/** Extrusion control status of a device: throughput locked, at steady state, working in grams. */
public class ECStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean locked;
    private final boolean steady;
    private final boolean grams;

    public ECStatus(boolean locked, boolean steady, boolean grams) {
        this.locked = locked;
        this.steady = steady;
        this.grams = grams;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSteady() {
        return steady;
    }

    public boolean isGrams() {
        return grams;
    }
}
