package com.maguire.gg.client;

import java.awt.Color;

/** Colour helpers of the client screens. */
public final class Utils {

    /** How far the header colour moves from the background towards black or white. */
    private static final double SHIFT = 0.3;

    private Utils() {
    }

    /**
     * The message box header colour for a screen background: 30% of the way to black for a light
     * background (perceived brightness 128 or more), 30% of the way to white for a dark one, so
     * the header stands out from the screen in either case.
     */
    public static Color adjustColor(Color background) {
        int r = background.getRed();
        int g = background.getGreen();
        int b = background.getBlue();
        int target = (299 * r + 587 * g + 114 * b) / 1000 >= 128 ? 0 : 255;
        return new Color(shift(r, target), shift(g, target), shift(b, target));
    }

    private static int shift(int c, int target) {
        return (int) Math.round(c + (target - c) * SHIFT);
    }
}
