package com.maguire.gg.common;

/** State of a blender on the network. A disabled blender gets no overview row. */
public enum DeviceState {
    ON_LINE, OFF_LINE, DISABLED
}
