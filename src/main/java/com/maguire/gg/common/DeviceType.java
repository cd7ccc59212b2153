package com.maguire.gg.common;

/**
 * Kind of device. MGF devices are linked to another blender; MGF_PLUS devices report an extended
 * yield and take the extended throughput command. Every other device is a plain blender.
 */
public enum DeviceType {
    BLENDER, MGF, MGF_PLUS
}
