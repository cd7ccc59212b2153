package dac.remote;

import dac.data.ECStatus;

import java.io.Serializable;

/** Measured throughput of a device (native units per hour; negative = invalid) and its status. */
public class RemoteGetThruput implements Serializable {
    private static final long serialVersionUID = 1L;

    public long thruput;
    public ECStatus ecStatus = new ECStatus(false, false, false);
}
