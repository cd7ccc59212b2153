package dac.screens.yield;

import javax.swing.JLabel;

/**
 * The actual line yield field: the line's total throughput over its speed. The screen writes its
 * text.
 */
public class YieldTag extends JLabel {

    private static final long serialVersionUID = 1L;

    private long lineThruput;
    private double lineSpeed;

    /** The line's total raw throughput (tenths of a gram per hour). */
    public void setLineThruput(long lineThruput) {
        this.lineThruput = lineThruput;
    }

    /** The line speed in length units per second. */
    public void setLineSpeed(double lineSpeed) {
        this.lineSpeed = lineSpeed;
    }

    /**
     * Grams per length unit: raw / 10 gives grams per hour and speed × 3600 length per hour, so
     * the yield is raw / (36000 × speed); 0 while the line stands.
     */
    public double getDisplayValue() {
        return lineSpeed > 0 ? lineThruput / (36000.0 * lineSpeed) : 0;
    }
}
