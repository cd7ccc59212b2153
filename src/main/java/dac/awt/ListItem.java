package dac.awt;

import dac.util.Util;

/** A list entry for one id: the id padded to a width, then the text. */
public class ListItem {

    private final short id;
    private final int width;
    private final String text;

    public ListItem(short id, int width, String text) {
        this.id = id;
        this.width = width;
        this.text = text;
    }

    public short getId() {
        return id;
    }

    @Override
    public String toString() {
        return Util.pad(id, width) + text;
    }
}
