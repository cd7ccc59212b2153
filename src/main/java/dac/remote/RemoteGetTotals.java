package dac.remote;

import java.io.Serializable;

/** Running totals of a blender's 12 slots in native units; result false when unavailable. */
public class RemoteGetTotals implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean result;
    public long[] totals = new long[12];
}
