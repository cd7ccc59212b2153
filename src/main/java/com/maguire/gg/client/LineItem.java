package com.maguire.gg.client;

import dac.data.LineData;
import dac.data.LineKey;

/** One extrusion line of the client's line list. */
public class LineItem {

    public LineKey key;
    public LineData data;

    public LineItem(LineKey key, LineData data) {
        this.key = key;
        this.data = data;
    }
}
