package dac.screens.yield;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;

/**
 * The line's "Total Throughput" field. It sums the raw throughput of the line's devices whenever
 * one of them changes, and hands the total on to the percentage tags and the yield tag at once.
 * The screen writes its text.
 */
public class TotalThruput extends JLabel implements IXCField, LineDevice.ThruputListener {

    private static final long serialVersionUID = 1L;

    private List<LineDevice> blenders = new ArrayList<>();
    private long total;
    private final Set<PercentageTag> percentTags = new LinkedHashSet<>();
    private final Set<YieldTag> yieldTags = new LinkedHashSet<>();

    public TotalThruput() {
        setOpaque(true);
        setBackground(Color.WHITE);
    }

    /** The line's total raw throughput (tenths of a gram per hour). */
    public Long getDisplayValue() {
        return total;
    }

    /** The devices whose throughput is summed; the list is copied. */
    public void setBlenders(List<LineDevice> devices) {
        blenders = new ArrayList<>(devices);
    }

    public void setTotalThruput(long total) {
        this.total = total;
        for (PercentageTag tag : new ArrayList<>(percentTags)) {
            tag.setLineThruput(total);
        }
        for (YieldTag tag : new ArrayList<>(yieldTags)) {
            tag.setLineThruput(total);
        }
    }

    @Override
    public void thruputChanged(LineDevice device) {
        long sum = 0;
        for (LineDevice d : blenders) {
            sum += d.getThruput();
        }
        setTotalThruput(sum);
    }

    public void addTotalThruputListener(PercentageTag tag) {
        percentTags.add(tag);
    }

    public void removeTotalThruputListener(PercentageTag tag) {
        percentTags.remove(tag);
    }

    public void addYieldListener(YieldTag tag) {
        yieldTags.add(tag);
    }

    public void removeYieldListener(YieldTag tag) {
        yieldTags.remove(tag);
    }
}
