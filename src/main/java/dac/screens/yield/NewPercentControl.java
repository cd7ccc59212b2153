package dac.screens.yield;

import dac.G2Prefs;
import dac.screens.G2Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Sets the target percent of each layer, in tenths of a percent, and, where the screen shows
 * them, the layer offsets in hundredths of a percent. The line's total is split by these percents,
 * so Apply takes them only when they add up to 100.0 %.
 */
public class NewPercentControl extends JPanel {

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
    private KeypadDisplayPanel pad;
    private Listener listener;

    public NewPercentControl(short[] deviceIds, int[] percents, int[] offsets, boolean[] enabled,
            boolean displayOffsets) {
        super(new BorderLayout(0, 6));
        ids = deviceIds;
        this.percents = percents.clone();
        this.offsets = offsets.clone();
        percentFields = new XCField[ids.length];
        offsetFields = displayOffsets ? new XCField[ids.length] : null;
        setBackground(new Color(192, 192, 255));
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(ModalGlassPane.createTitle(getMsg("Set Target Percent")), BorderLayout.NORTH);

        MouseAdapter click = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getComponent().isEnabled()) {
                    edit((XCField) e.getComponent());
                }
            }
        };
        JPanel rows = new JPanel(new GridBagLayout());
        rows.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 10, 3, 10);
        c.gridx = 1;
        rows.add(createLabel(getMsg("Target") + " %"), c);
        if (displayOffsets) {
            c.gridx = 2;
            rows.add(createLabel(getMsg("Offset") + " %"), c);
        }
        for (int i = 0; i < ids.length; i++) {
            c.gridy = i + 1;
            c.gridx = 0;
            rows.add(createLabel(getMsg("Layer") + " " + ids[i]), c);
            c.gridx = 1;
            percentFields[i] = createField(enabled[i], click);
            rows.add(percentFields[i], c);
            if (displayOffsets) {
                c.gridx = 2;
                offsetFields[i] = createField(enabled[i], click);
                rows.add(offsetFields[i], c);
            }
        }
        c.gridy = ids.length + 1;
        c.gridx = 0;
        rows.add(createLabel(getMsg("Total")), c);
        c.gridx = 1;
        total.setFont(G2Prefs.BUTTON_FONT);
        rows.add(total, c);
        add(rows, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(ModalGlassPane.createButton(getMsg("Apply"), e -> {
            closePad();
            if (sum() != 1000) {
                total.setForeground(Color.RED);
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            listener.applyPercentages(this.percents.clone(), this.offsets.clone());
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

    /** Shows the values and marks the row of the clicked layer; -1 marks none. */
    public void initializePcts(int selectedIndex) {
        for (int i = 0; i < ids.length; i++) {
            percentFields[i].setText(String.format(Locale.ENGLISH, "%.1f", percents[i] / 10.0));
            percentFields[i].setBorder(BorderFactory.createLineBorder(
                    i == selectedIndex ? Color.BLUE : Color.BLACK, i == selectedIndex ? 3 : 1));
            if (offsetFields != null) {
                offsetFields[i].setText(String.format(Locale.ENGLISH, "%.2f", offsets[i] / 100.0));
            }
        }
        showTotal();
    }

    private void edit(XCField field) {
        closePad();
        int row = Arrays.asList(percentFields).indexOf(field);
        if (row >= 0) {
            pad = KeypadDisplayPanel.popup(getParent(), this, field, getMsg("Target") + " %: " + ids[row], 1, 1000,
                    percents[row], value -> {
                        percents[row] = (int) Math.round(value * 10);
                        field.setText(String.format(Locale.ENGLISH, "%.1f", value));
                        showTotal();
                    });
            return;
        }
        int offsetRow = Arrays.asList(offsetFields).indexOf(field);
        pad = KeypadDisplayPanel.popup(getParent(), this, field, getMsg("Offset") + " %: " + ids[offsetRow], 2,
                10000, offsets[offsetRow], value -> {
                    offsets[offsetRow] = (int) Math.round(value * 100);
                    field.setText(String.format(Locale.ENGLISH, "%.2f", value));
                });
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

    private void closePad() {
        if (pad != null) {
            pad.close();
            pad = null;
        }
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text, SwingConstants.TRAILING);
        label.setFont(G2Prefs.LABEL_FONT);
        return label;
    }

    private static XCField createField(boolean enabled, MouseAdapter click) {
        XCField field = new XCField("", SwingConstants.TRAILING);
        field.setPreferredSize(new Dimension(90, 28));
        field.setEnabled(enabled);
        field.setBackground(enabled ? Color.GREEN : Color.GRAY);
        field.addMouseListener(click);
        return field;
    }

    private static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }
}
