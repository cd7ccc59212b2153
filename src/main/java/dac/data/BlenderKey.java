package dac.data;

import java.io.Serializable;

/** Key of the blender table (code 0): the blender id, 1..255. */
public class BlenderKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private short id;

    public BlenderKey() {
    }

    public BlenderKey(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }
}
