package dac.screens.yield;

import java.awt.GridBagConstraints;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Sets the XCV voltage of the line's devices, in hundredths of a volt. Each device row opens the
 * keypad; Apply hands back the rows that were changed. Rows of devices that are off line stay
 * gray and closed.
 */
public class VoltageControl extends ModalEditor {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        void applyVoltages(List<DownloadValue> list);

        void cancelEditor();
    }

    private final short[] ids;
    /** The voltages shown, in hundredths of a volt. */
    private final int[] values;
    private final boolean[] edited;
    private final XCField[] fields;
    private Listener listener;

    public VoltageControl(short[] deviceIds, int[] volts, int count, boolean[] enabled) {
        super(getMsg("Set Voltage"), 6);
        ids = deviceIds;
        values = Arrays.copyOf(volts, count);
        edited = new boolean[count];
        fields = new XCField[count];
        for (int i = 0; i < count; i++) {
            int row = i;
            fields[i] = createField(enabled[i], 110, () -> edit(row));
            addRow(getMsg("Layer") + " " + ids[i], fields[i]);
        }
        addButtons(() -> listener.applyVoltages(changedValues(ids, edited, i -> values[i])),
                () -> listener.cancelEditor());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the values and marks the row of the clicked device. */
    public void updateVolts(int selectedIndex) {
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(formatVolts(values[i]));
            mark(fields[i], i == selectedIndex);
        }
    }

    private void edit(int row) {
        editVolts(fields[row], getMsg("Set Voltage") + ": " + ids[row], values[row], 1000, value -> {
            values[row] = value;
            edited[row] = true;
            fields[row].setText(formatVolts(value));
        });
    }

    /** The rows spread over the editor's width, each label right-aligned against its cells. */
    @Override
    GridBagConstraints constraints(int row, boolean cell) {
        GridBagConstraints c = super.constraints(row, cell);
        c.anchor = cell ? GridBagConstraints.WEST : GridBagConstraints.EAST;
        c.weightx = 1;
        return c;
    }

    /** Opens the keypad for a value in hundredths of a volt; onOk gets the new value. */
    void editVolts(XCField field, String title, int value, int max, IntConsumer onOk) {
        openPad(field, title, 2, max, value, typed -> onOk.accept((int) Math.round(typed * 100)));
    }

    static String formatVolts(int hundredths) {
        return String.format(Locale.ENGLISH, "%.2f V", hundredths / 100.0);
    }
}
