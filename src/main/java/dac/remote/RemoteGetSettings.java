package dac.remote;

import com.maguire.gg.common.MaterialType;

import java.io.Serializable;

/** Current material types and raw settings of a blender's 12 slots; result false when unavailable. */
public class RemoteGetSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean result;
    public MaterialType[] types = new MaterialType[12];
    public short[] settings = new short[12];
}
