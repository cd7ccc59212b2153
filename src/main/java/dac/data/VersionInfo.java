package dac.data;

import java.io.Serializable;

/** Firmware version of a device, such as "5.2". */
public class VersionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String version;

    public VersionInfo(String version) {
        this.version = version;
    }
}
