package com.maguire.gg.common;

/** Type of the material in one hopper slot. OFF means the slot is not used. */
public enum MaterialType {
    OFF, REGRIND, NATURAL, ADDITIVE, COLOR
}
