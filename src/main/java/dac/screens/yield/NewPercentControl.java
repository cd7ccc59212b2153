package dac.screens.yield;

import dac.G2Prefs;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Sets the target percent of each layer, in tenths of a percent, and, where the screen shows
 * them, the layer offsets in hundredths of a percent. The line's total is split by these percents,
 * so Apply takes them only when they add up to 100.0 %.
 */
public class NewPercentControl extends ModalEditor {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        /** Both arrays are indexed by the device's position on the line. */
        void applyPercentages(int[] percents, int[] offsets);

        void cancelEditor();
    }

    private final short[] ids;
    private final int[] percents;
    private final int[] offsets;
    private final XCField[] percentFields;
    /** The offset cells, or null when the offsets are not shown. */
    private final XCField[] offsetFields;
    private final JLabel total = new JLabel("", SwingConstants.TRAILING);
    private Listener listener;

    public NewPercentControl(short[] deviceIds, int[] percents, int[] offsets, boolean[] enabled,
            boolean displayOffsets) {
        super(getMsg("Set Target Percent"), 6);
        ids = deviceIds;
        this.percents = percents.clone();
        this.offsets = offsets.clone();
        percentFields = new XCField[ids.length];
        offsetFields = displayOffsets ? new XCField[ids.length] : null;
        // The column titles, over the cells.
        addRow("", createLabel(getMsg("Target") + " %"),
                displayOffsets ? createLabel(getMsg("Offset") + " %") : null);
        for (int i = 0; i < ids.length; i++) {
            int row = i;
            percentFields[i] = createField(enabled[i], 90, () -> editPercent(row));
            if (displayOffsets) {
                offsetFields[i] = createField(enabled[i], 90, () -> editOffset(row));
            }
            addRow(getMsg("Layer") + " " + ids[i], percentFields[i], displayOffsets ? offsetFields[i] : null);
        }
        total.setFont(G2Prefs.BUTTON_FONT);
        addRow(getMsg("Total"), total);
        addButtons(this::apply, () -> listener.cancelEditor());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the values and marks the row of the clicked layer; -1 marks none. */
    public void initializePcts(int selectedIndex) {
        for (int i = 0; i < ids.length; i++) {
            percentFields[i].setText(formatPercent(percents[i]));
            mark(percentFields[i], i == selectedIndex);
            if (offsetFields != null) {
                offsetFields[i].setText(formatOffset(offsets[i]));
            }
        }
        showTotal();
    }

    private void editPercent(int row) {
        openPad(percentFields[row], getMsg("Target") + " %: " + ids[row], 1, 1000, percents[row], value -> {
            percents[row] = (int) Math.round(value * 10);
            percentFields[row].setText(formatPercent(percents[row]));
            showTotal();
        });
    }

    private void editOffset(int row) {
        openPad(offsetFields[row], getMsg("Offset") + " %: " + ids[row], 2, 10000, offsets[row], value -> {
            offsets[row] = (int) Math.round(value * 100);
            offsetFields[row].setText(formatOffset(offsets[row]));
        });
    }

    private void apply() {
        if (sum() != 1000) {
            total.setForeground(Color.RED);
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        listener.applyPercentages(percents.clone(), offsets.clone());
    }

    private int sum() {
        int sum = 0;
        for (int percent : percents) {
            sum += percent;
        }
        return sum;
    }

    private void showTotal() {
        total.setText(String.format(Locale.ENGLISH, "%.1f %%", sum() / 10.0));
        total.setForeground(Color.BLACK);
    }

    private static String formatPercent(int tenths) {
        return String.format(Locale.ENGLISH, "%.1f", tenths / 10.0);
    }

    private static String formatOffset(int hundredths) {
        return String.format(Locale.ENGLISH, "%.2f", hundredths / 100.0);
    }
}
