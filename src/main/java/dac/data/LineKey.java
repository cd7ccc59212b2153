package dac.data;

import java.io.Serializable;

/**
 * Key of the line table (code 3): the line name, padded with spaces or cut to 20 characters,
 * because the yield screen cuts its combo text and its server key to 20 characters and compares
 * the combo text with getName().
 */
public class LineKey implements Serializable {
    private static final long serialVersionUID = 1L;

    static final int NAME_WIDTH = 20;

    private String name;

    public LineKey() {
        this("");
    }

    public LineKey(String name) {
        this.name = BlenderData.pad(name, NAME_WIDTH).substring(0, NAME_WIDTH);
    }

    /** The name, 20 characters wide. */
    public String getName() {
        return name;
    }
}
