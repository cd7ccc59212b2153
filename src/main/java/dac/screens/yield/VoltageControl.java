package dac.screens.yield;

import dac.G2Prefs;
import dac.screens.G2Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Sets the XCV voltage of the line's devices, in hundredths of a volt. Each device row opens the
 * keypad; Apply hands back the rows that were changed. Rows of devices that are off line stay
 * gray and closed.
 */
public class VoltageControl extends JPanel {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        void applyVoltages(List<DownloadValue> list);

        void cancelEditor();
    }

    private static final Color BLUE = new Color(192, 192, 255);

    private final short[] ids;
    /** The voltages shown, in hundredths of a volt. */
    private final int[] values;
    private final boolean[] edited;
    private final XCField[] fields;
    /** Rows of the dialog; VoltageTCVControl adds the line's TCV row below the devices. */
    private final JPanel rows = new JPanel(new GridBagLayout());
    private int rowCount;
    private KeypadDisplayPanel pad;
    private Listener listener;

    public VoltageControl(short[] deviceIds, int[] volts, int count, boolean[] enabled) {
        super(new BorderLayout(0, 6));
        ids = deviceIds;
        values = Arrays.copyOf(volts, count);
        edited = new boolean[count];
        fields = new XCField[count];
        setBackground(BLUE);
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(ModalGlassPane.createTitle(getMsg("Set Voltage")), BorderLayout.NORTH);

        rows.setOpaque(false);
        MouseAdapter click = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int row = Arrays.asList(fields).indexOf(e.getComponent());
                if (fields[row].isEnabled()) {
                    editPad(fields[row], getMsg("Set Voltage") + ": " + ids[row], values[row],
                            1000, value -> {
                                values[row] = value;
                                edited[row] = true;
                                fields[row].setText(formatVolts(value));
                            });
                }
            }
        };
        for (int i = 0; i < count; i++) {
            fields[i] = new XCField(formatVolts(volts[i]), SwingConstants.TRAILING);
            fields[i].setEnabled(enabled[i]);
            fields[i].setBackground(enabled[i] ? Color.GREEN : Color.GRAY);
            fields[i].addMouseListener(click);
            addRow(getMsg("Layer") + " " + ids[i], fields[i]);
        }
        add(rows, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(ModalGlassPane.createButton(getMsg("Apply"), e -> {
            closePad();
            List<DownloadValue> list = new ArrayList<>();
            for (int i = 0; i < edited.length; i++) {
                if (edited[i]) {
                    list.add(new DownloadValue(ids[i], values[i]));
                }
            }
            listener.applyVoltages(list);
        }));
        buttons.add(ModalGlassPane.createButton(getMsg("Cancel"), e -> {
            closePad();
            listener.cancelEditor();
        }));
        add(buttons, BorderLayout.SOUTH);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the values and marks the row of the clicked device. */
    public void updateVolts(int selectedIndex) {
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(formatVolts(values[i]));
            fields[i].setBorder(BorderFactory.createLineBorder(i == selectedIndex ? Color.BLUE : Color.BLACK,
                    i == selectedIndex ? 3 : 1));
        }
    }

    /** Adds a labelled row of cells. */
    void addRow(String label, JComponent... cells) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = rowCount++;
        c.insets = new Insets(3, 10, 3, 10);
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1;
        JLabel name = new JLabel(label, SwingConstants.TRAILING);
        name.setFont(G2Prefs.LABEL_FONT);
        rows.add(name, c);
        c.anchor = GridBagConstraints.WEST;
        for (JComponent cell : cells) {
            if (cell instanceof XCField) {
                cell.setPreferredSize(new Dimension(110, 28));
            }
            rows.add(cell, c);
        }
    }

    /** Opens the keypad for a value in hundredths of a volt; onOk gets the new value. */
    void editPad(XCField field, String title, int value, int max, IntConsumer onOk) {
        closePad();
        pad = KeypadDisplayPanel.popup(getParent(), this, field, title, 2, max, value,
                typed -> onOk.accept((int) Math.round(typed * 100)));
    }

    void closePad() {
        if (pad != null) {
            pad.close();
            pad = null;
        }
    }

    static String formatVolts(int hundredths) {
        return String.format(Locale.ENGLISH, "%.2f V", hundredths / 100.0);
    }

    private static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }
}
