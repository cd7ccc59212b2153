package dac.screens.yield;

import dac.G2Prefs;
import dac.screens.G2Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.IntFunction;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * What the editors on the yield screen's modal pane share: a light blue panel with a black border
 * and a title bar, Apply and Cancel below, a grid of labelled rows of value cells (green where they
 * can be edited, gray where not) and one keypad at a time beside the editor, which Apply and Cancel
 * close first.
 */
abstract class ModalEditor extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The body of an editor of rows, put in place with the first row. */
    private final JPanel rows = new JPanel(new GridBagLayout());
    private int rowCount;
    private KeypadDisplayPanel pad;

    /** @param gap the space between the title bar, the body and the buttons */
    ModalEditor(String title, int gap) {
        super(new BorderLayout(0, gap));
        setBackground(new Color(192, 192, 255));
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        JLabel bar = new JLabel(title, SwingConstants.CENTER);
        bar.setFont(G2Prefs.BUTTON_FONT);
        bar.setOpaque(true);
        bar.setBackground(new Color(0, 0, 128));
        bar.setForeground(Color.WHITE);
        bar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(bar, BorderLayout.NORTH);
        rows.setOpaque(false);
    }

    /** Puts Apply and Cancel below the body; both close the keypad before they act. */
    void addButtons(Runnable apply, Runnable cancel) {
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(createButton(getMsg("Apply"), e -> {
            closePad();
            apply.run();
        }));
        buttons.add(createButton(getMsg("Cancel"), e -> {
            closePad();
            cancel.run();
        }));
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Adds a row below the others: the label, then each cell in the next column. A null cell is
     * left out, for a column that the editor does not show.
     */
    void addRow(String label, JComponent... cells) {
        if (rowCount == 0) {
            add(rows, BorderLayout.CENTER);
        }
        rows.add(createLabel(label), constraints(rowCount, false));
        for (JComponent cell : cells) {
            if (cell != null) {
                rows.add(cell, constraints(rowCount, true));
            }
        }
        rowCount++;
    }

    /**
     * Where a row's label, or one of its cells, goes: 3 px from the rows around it and 10 px from
     * its neighbours, the grid kept together in the middle of the body.
     */
    GridBagConstraints constraints(int row, boolean cell) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 10, 3, 10);
        return c;
    }

    /**
     * Opens the keypad beside the editor, on the pane that shows it, where there is room. The
     * keypad shows scaledValue / 10^decimals and takes up to max, scaled alike; OK closes it and
     * hands the typed value, in display units, to onOk.
     */
    void openPad(IXCField target, String title, int decimals, long max, long scaledValue, DoubleConsumer onOk) {
        closePad();
        Container pane = getParent();
        KeypadDisplayPanel keypad = new KeypadDisplayPanel(target, title, 9, decimals);
        keypad.setFormat(0, max);
        keypad.addListener(new KeypadDisplayPanel.Listener() {
            @Override
            public void keyOKButton_Clicked(IXCField src, double value) {
                closePad();
                onOk.accept(value);
            }

            @Override
            public void keyExitButton_Clicked() {
                closePad();
            }
        });
        int x = getX() + getWidth() + 4;
        if (x + keypad.getWidth() > pane.getWidth()) {
            x = getX() - keypad.getWidth() - 4;
        }
        if (x < 0) {
            x = Math.max(0, pane.getWidth() - keypad.getWidth());
        }
        keypad.setLocation(x, Math.max(0, Math.min(getY(), pane.getHeight() - keypad.getHeight())));
        pane.add(keypad, 0);
        keypad.setValue(scaledValue);
        pad = keypad;
    }

    void closePad() {
        if (pad != null) {
            Container pane = pad.getParent();
            if (pane != null) {
                pane.remove(pad);
                pane.repaint();
            }
            pad = null;
        }
    }

    /**
     * The rows that were changed, as device id and value, in row order. An ArrayList, because the
     * screen may take entries out of it.
     */
    static List<DownloadValue> changedValues(short[] ids, boolean[] edited, IntFunction<Number> value) {
        List<DownloadValue> list = new ArrayList<>();
        for (int i = 0; i < edited.length; i++) {
            if (edited[i]) {
                list.add(new DownloadValue(ids[i], value.apply(i)));
            }
        }
        return list;
    }

    /**
     * A value cell: green when it can be edited and gray when not. A click on it runs onClick
     * while it is enabled.
     */
    static XCField createField(boolean enabled, int width, Runnable onClick) {
        XCField field = new XCField("", SwingConstants.TRAILING);
        field.setPreferredSize(new Dimension(width, 28));
        field.setEnabled(enabled);
        field.setBackground(enabled ? Color.GREEN : Color.GRAY);
        field.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (field.isEnabled()) {
                    onClick.run();
                }
            }
        });
        return field;
    }

    /** Frames the cell thick and blue when it is marked, and thin and black when not. */
    static void mark(XCField field, boolean marked) {
        field.setBorder(BorderFactory.createLineBorder(marked ? Color.BLUE : Color.BLACK, marked ? 3 : 1));
    }

    static JLabel createLabel(String text) {
        JLabel label = new JLabel(text, SwingConstants.TRAILING);
        label.setFont(G2Prefs.LABEL_FONT);
        return label;
    }

    static JButton createButton(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.setFont(G2Prefs.BUTTON_FONT);
        button.setBackground(G2Prefs.BUTTON_BG);
        button.setPreferredSize(new Dimension(110, 36));
        button.addActionListener(action);
        return button;
    }

    static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }
}
