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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Sets the layer offset (XOF) of a device, or of the device and its linked MGFs, in hundredths
 * of a percent. Apply hands back the changed rows in a list that the screen may shorten.
 * Devices that are not on line stay gray and closed.
 */
public class LayerOffsetEditor extends JPanel {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        void applyOffsets(List<DownloadValue> offsets);

        void cancelEditor();
    }

    private final short[] ids;
    private final int[] offsets;
    private final boolean[] edited;
    private final XCField[] fields;
    private KeypadDisplayPanel pad;
    private Listener listener;

    public LayerOffsetEditor(short[] deviceIds, int[] offsets, boolean[] online) {
        super(new BorderLayout(0, 6));
        ids = deviceIds;
        this.offsets = offsets.clone();
        edited = new boolean[ids.length];
        fields = new XCField[ids.length];
        setBackground(new Color(192, 192, 255));
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(ModalGlassPane.createTitle(getMsg("Set Layer Offset")), BorderLayout.NORTH);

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
        for (int i = 0; i < ids.length; i++) {
            c.gridy = i;
            JLabel label = new JLabel(getMsg("Layer") + " " + ids[i], SwingConstants.TRAILING);
            label.setFont(G2Prefs.LABEL_FONT);
            rows.add(label, c);
            fields[i] = new XCField("", SwingConstants.TRAILING);
            fields[i].setPreferredSize(new Dimension(110, 28));
            fields[i].setEnabled(online[i]);
            fields[i].setBackground(online[i] ? Color.GREEN : Color.GRAY);
            fields[i].addMouseListener(click);
            rows.add(fields[i], c);
        }
        add(rows, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(ModalGlassPane.createButton(getMsg("Apply"), e -> {
            closePad();
            // An ArrayList, because the screen takes the device's own entry out of it.
            List<DownloadValue> list = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                if (edited[i]) {
                    list.add(new DownloadValue(ids[i], this.offsets[i]));
                }
            }
            listener.applyOffsets(list);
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

    /** Shows the offsets and marks the first row that can be edited. */
    public void initOffsets() {
        boolean marked = false;
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(String.format(Locale.ENGLISH, "%.2f %%", offsets[i] / 100.0));
            boolean mark = !marked && fields[i].isEnabled();
            marked |= mark;
            fields[i].setBorder(BorderFactory.createLineBorder(mark ? Color.BLUE : Color.BLACK, mark ? 3 : 1));
        }
    }

    private void edit(int row) {
        closePad();
        pad = KeypadDisplayPanel.popup(getParent(), this, fields[row], getMsg("Set Layer Offset") + ": " + ids[row],
                2, 10000, offsets[row], value -> {
                    offsets[row] = (int) Math.round(value * 100);
                    edited[row] = true;
                    fields[row].setText(String.format(Locale.ENGLISH, "%.2f %%", value));
                });
    }

    private void closePad() {
        if (pad != null) {
            pad.close();
            pad = null;
        }
    }

    private static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }
}
