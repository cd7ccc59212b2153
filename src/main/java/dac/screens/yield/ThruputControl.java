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

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Sets the throughput of the line's devices. Values are shown in lb/hr or kg/hr and handed back
 * raw (tenths of a gram per hour) for the rows that were changed. While the line is not all
 * locked, each selectable row also has a Lock toggle, checked at first, and Apply hands back the
 * locks too: a checked device is locked, an unchecked one unlocked.
 */
public class ThruputControl extends JPanel {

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
    private KeypadDisplayPanel pad;
    private Listener listener;

    public ThruputControl(short[] deviceIds, int count, boolean[] selectable, int wtUnit, boolean unlockAllow) {
        super(new BorderLayout(0, 6));
        ids = deviceIds;
        // Weight units 1 and 3 are metric, any other pounds; raw × multiplier is kg/hr or lb/hr.
        boolean metric = wtUnit == 1 || wtUnit == 3;
        multiplier = metric ? 0.0001 : 0.00022046226;
        unit = getMsg(metric ? "kgs" : "lbs") + '/' + getMsg("hr");
        raw = new long[count];
        edited = new boolean[count];
        fields = new XCField[count];
        locks = unlockAllow ? new JCheckBox[count] : null;
        setBackground(new Color(192, 192, 255));
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(ModalGlassPane.createTitle(getMsg("Set Throughput")), BorderLayout.NORTH);

        MouseAdapter click = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int row = Arrays.asList(fields).indexOf(e.getComponent());
                if (fields[row].isEnabled()) {
                    edit(row);
                }
            }
        };
        JPanel rows = new JPanel(new GridBagLayout());
        rows.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 10, 3, 10);
        for (int i = 0; i < count; i++) {
            c.gridy = i;
            JLabel label = new JLabel(getMsg("Layer") + " " + ids[i], SwingConstants.TRAILING);
            label.setFont(G2Prefs.LABEL_FONT);
            rows.add(label, c);
            fields[i] = new XCField("", SwingConstants.TRAILING);
            fields[i].setPreferredSize(new Dimension(170, 28));
            fields[i].setEnabled(selectable[i]);
            fields[i].setBackground(selectable[i] ? Color.GREEN : Color.GRAY);
            fields[i].addMouseListener(click);
            rows.add(fields[i], c);
            if (locks != null) {
                locks[i] = new JCheckBox(getMsg("Lock"), selectable[i]);
                locks[i].setFont(G2Prefs.LABEL_FONT);
                locks[i].setOpaque(false);
                locks[i].setEnabled(selectable[i]);
                rows.add(locks[i], c);
            }
        }
        add(rows, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(ModalGlassPane.createButton(getMsg("Apply"), e -> apply()));
        buttons.add(ModalGlassPane.createButton(getMsg("Cancel"), e -> {
            closePad();
            listener.cancelEditor();
        }));
        add(buttons, BorderLayout.SOUTH);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the current raw throughputs and marks the row of the clicked device. */
    public void updateThruputs(long[] rawThruputs, int selectedIndex) {
        raw = Arrays.copyOf(rawThruputs, fields.length);
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(format(raw[i]));
            fields[i].setBorder(BorderFactory.createLineBorder(i == selectedIndex ? Color.BLUE : Color.BLACK,
                    i == selectedIndex ? 3 : 1));
        }
    }

    private void edit(int row) {
        closePad();
        pad = KeypadDisplayPanel.popup(getParent(), this, fields[row], getMsg("Set Throughput") + ": " + ids[row],
                1, 100000000L, Math.round(raw[row] * multiplier * 10), value -> {
                    raw[row] = Math.round(value / multiplier);
                    edited[row] = true;
                    fields[row].setText(format(raw[row]));
                });
    }

    private void apply() {
        closePad();
        List<DownloadValue> list = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            if (edited[i]) {
                list.add(new DownloadValue(ids[i], raw[i]));
            }
        }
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

    private void closePad() {
        if (pad != null) {
            pad.close();
            pad = null;
        }
    }

    private String format(long rawThruput) {
        return String.format(Locale.ENGLISH, "%.1f %s", rawThruput * multiplier, unit);
    }

    private static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }
}
