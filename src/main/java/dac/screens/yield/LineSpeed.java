package dac.screens.yield;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JLabel;

/**
 * The actual line speed field. It follows the PTR and CPL of the master device (id 0 until it is
 * attached) and hands the speed on to the yield tag at once. The screen writes its text.
 */
public class LineSpeed extends JLabel {

    private static final long serialVersionUID = 1L;

    private short id;
    private int ptr;
    private int cpl;
    private final Set<YieldTag> yieldTags = new LinkedHashSet<>();

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public int getCPL() {
        return cpl;
    }

    public void setCPL(int cpl) {
        this.cpl = cpl;
        notifyYieldTags();
    }

    public int getPTR() {
        return ptr;
    }

    public void setPTR(int ptr) {
        this.ptr = ptr;
        notifyYieldTags();
    }

    /** Line speed in length units per second, PTR / CPL; 0 when either is 0. */
    public double getDisplayValue() {
        return ptr != 0 && cpl != 0 ? (double) ptr / cpl : 0;
    }

    /** Called by the master device when its PTR and CPL are set. */
    void lineSpeedChanged(LineDevice device) {
        ptr = device.getPTR();
        setCPL(device.getCPL());
    }

    public void addYieldListener(YieldTag tag) {
        yieldTags.add(tag);
    }

    public void removeYieldListener(YieldTag tag) {
        yieldTags.remove(tag);
    }

    private void notifyYieldTags() {
        for (YieldTag tag : new ArrayList<>(yieldTags)) {
            tag.setLineSpeed(getDisplayValue());
        }
    }
}
