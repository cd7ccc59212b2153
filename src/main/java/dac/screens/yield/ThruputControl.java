package dac.screens.yield;

import dac.G2Prefs;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;

/**
 * Sets the throughput of the line's devices. Values are shown in lb/hr or kg/hr and handed back
 * raw (tenths of a gram per hour) for the rows that were changed. While the line is not all
 * locked, each selectable row also has a Lock toggle, checked at first, and Apply hands back the
 * locks too: a checked device is locked, an unchecked one unlocked.
 */
public class ThruputControl extends ModalEditor {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        void applyThroughputs(List<DownloadValue> list);

        void applyThroughputsAndLocks(List<DownloadValue> list, boolean[] locks);

        void cancelEditor();
    }

    private final short[] ids;
    private final double multiplier;
    private final String unit;
    private long[] raw;
    private final boolean[] edited;
    private final XCField[] fields;
    /** The lock toggles, or null while every device is locked. */
    private final JCheckBox[] locks;
    private Listener listener;

    public ThruputControl(short[] deviceIds, int count, boolean[] selectable, int wtUnit, boolean unlockAllow) {
        super(getMsg("Set Throughput"), 6);
        ids = deviceIds;
        // Weight units 1 and 3 are metric, any other pounds; raw × multiplier is kg/hr or lb/hr.
        boolean metric = wtUnit == 1 || wtUnit == 3;
        multiplier = metric ? 0.0001 : 0.00022046226;
        unit = getMsg(metric ? "kgs" : "lbs") + '/' + getMsg("hr");
        raw = new long[count];
        edited = new boolean[count];
        fields = new XCField[count];
        locks = unlockAllow ? new JCheckBox[count] : null;
        for (int i = 0; i < count; i++) {
            int row = i;
            fields[i] = createField(selectable[i], 170, () -> edit(row));
            if (locks != null) {
                locks[i] = new JCheckBox(getMsg("Lock"), selectable[i]);
                locks[i].setFont(G2Prefs.LABEL_FONT);
                locks[i].setOpaque(false);
                locks[i].setEnabled(selectable[i]);
            }
            addRow(getMsg("Layer") + " " + ids[i], fields[i], locks == null ? null : locks[i]);
        }
        addButtons(this::apply, () -> listener.cancelEditor());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the current raw throughputs and marks the row of the clicked device. */
    public void updateThruputs(long[] rawThruputs, int selectedIndex) {
        raw = Arrays.copyOf(rawThruputs, fields.length);
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(format(raw[i]));
            mark(fields[i], i == selectedIndex);
        }
    }

    private void edit(int row) {
        openPad(fields[row], getMsg("Set Throughput") + ": " + ids[row], 1, 100000000L,
                Math.round(raw[row] * multiplier * 10), value -> {
                    raw[row] = Math.round(value / multiplier);
                    edited[row] = true;
                    fields[row].setText(format(raw[row]));
                });
    }

    private void apply() {
        List<DownloadValue> list = changedValues(ids, edited, i -> raw[i]);
        if (locks == null) {
            listener.applyThroughputs(list);
            return;
        }
        boolean[] lock = new boolean[locks.length];
        for (int i = 0; i < locks.length; i++) {
            lock[i] = locks[i].isSelected();
        }
        listener.applyThroughputsAndLocks(list, lock);
    }

    private String format(long rawThruput) {
        return String.format(Locale.ENGLISH, "%.1f %s", rawThruput * multiplier, unit);
    }
}
