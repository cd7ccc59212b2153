package com.maguire.gg.common;

/**
 * Extrusion control mode of a device. The three YIELD_* modes are the yield modes; MULTIPLICITY
 * is the line mode when more than one device is in a yield mode.
 */
public enum XCMode {
    OFF, RATE, EXTRUSION, YIELD_D, YIELD_X, YIELD_T, MULTIPLICITY
}
