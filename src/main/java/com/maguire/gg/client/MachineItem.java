package com.maguire.gg.client;

import dac.data.BlenderData;
import dac.data.BlenderKey;

/** One blender of the client's machine list. */
public class MachineItem {

    public BlenderKey key;
    public BlenderData data;

    public MachineItem(BlenderKey key, BlenderData data) {
        this.key = key;
        this.data = data;
    }
}
