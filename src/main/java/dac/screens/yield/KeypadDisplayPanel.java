package dac.screens.yield;

import dac.G2Prefs;
import dac.screens.G2Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The on-screen number pad. It shows a value with a fixed number of decimals, takes digits from
 * its keys and hands the typed number, in display units, to its listeners on OK. setValue and
 * setFormat take whole numbers scaled by 10^decimals: with 2 decimals, setValue(250) shows 2.50
 * and setFormat(0, 1000) refuses anything above 10.00. The pad never writes into its target.
 */
public class KeypadDisplayPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        void keyOKButton_Clicked(IXCField src, double value);

        void keyExitButton_Clicked();
    }

    private static final String BACK = "\u2190";
    private static final String CLEAR = "C";

    private final IXCField target;
    private final int integerDigits;
    private final int decimals;
    private long min = 0;
    private long max = Long.MAX_VALUE;
    private final StringBuilder typed = new StringBuilder();
    /** The shown value was set, not typed, so the next digit starts a new number. */
    private boolean replace;
    private final JLabel display = new JLabel("0", SwingConstants.RIGHT);
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * @param integerDigits digits allowed before the decimal point
     * @param decimals digits allowed after it, and the scale of setValue and setFormat
     */
    public KeypadDisplayPanel(IXCField target, String title, int integerDigits, int decimals) {
        super(new BorderLayout(0, 6));
        this.target = target;
        this.integerDigits = integerDigits;
        this.decimals = decimals;
        setBackground(new Color(192, 192, 255));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 2),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));

        JLabel header = new JLabel(title, SwingConstants.CENTER);
        header.setFont(G2Prefs.BUTTON_FONT);
        header.setOpaque(true);
        header.setBackground(new Color(0, 0, 128));
        header.setForeground(Color.WHITE);
        display.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        display.setOpaque(true);
        display.setBackground(Color.WHITE);
        display.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        JPanel north = new JPanel(new GridLayout(2, 1, 0, 6));
        north.setOpaque(false);
        north.add(header);
        north.add(display);
        add(north, BorderLayout.NORTH);

        JPanel keys = new JPanel(new GridLayout(5, 3, 4, 4));
        keys.setOpaque(false);
        String[] labels = { "7", "8", "9", "4", "5", "6", "1", "2", "3", ".", "0", CLEAR, BACK,
                getMsg("Exit"), getMsg("OK") };
        for (String label : labels) {
            JButton key = new JButton(label);
            key.setFont(G2Prefs.BUTTON_FONT);
            key.setBackground(G2Prefs.BUTTON_BG);
            key.setFocusable(false);
            key.setMargin(new Insets(2, 2, 2, 2));
            key.setPreferredSize(new Dimension(60, 44));
            key.setEnabled(!label.equals(".") || decimals > 0);
            key.addActionListener(e -> press(label));
            keys.add(key);
        }
        add(keys, BorderLayout.CENTER);
        // The screen places the pad by its size before adding it anywhere.
        setSize(getPreferredSize());
    }

    /** The lowest and highest value OK accepts, scaled like setValue. */
    public void setFormat(long min, long max) {
        this.min = min;
        this.max = max;
    }

    /** Shows scaled / 10^decimals; the next digit typed replaces it. */
    public void setValue(long scaled) {
        typed.setLength(0);
        typed.append(BigDecimal.valueOf(scaled, decimals).toPlainString());
        replace = true;
        show(Color.BLACK);
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void press(String key) {
        if (key.equals(getMsg("OK"))) {
            ok();
            return;
        }
        if (key.equals(getMsg("Exit"))) {
            // A copy, because the listener unregisters itself.
            for (Listener l : new ArrayList<>(listeners)) {
                l.keyExitButton_Clicked();
            }
            return;
        }
        if (replace || key.equals(CLEAR)) {
            typed.setLength(0);
            replace = false;
        }
        int point = typed.indexOf(".");
        if (key.equals(BACK)) {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
            }
        } else if (key.equals(".")) {
            if (point < 0) {
                typed.append(typed.length() == 0 ? "0." : ".");
            }
        } else if (!key.equals(CLEAR)) {
            if (typed.toString().equals("0")) {
                typed.setLength(0);
            }
            if (point < 0 ? typed.length() < integerDigits : typed.length() - point - 1 < decimals) {
                typed.append(key);
            }
        }
        show(Color.BLACK);
    }

    /** Hands the typed number on, or refuses it in red when it is out of range. */
    private void ok() {
        BigDecimal value = typed.length() == 0 ? BigDecimal.ZERO : new BigDecimal(typed.toString());
        long scaled = value.movePointRight(decimals).longValue();
        if (scaled < min || scaled > max) {
            show(Color.RED);
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        for (Listener l : new ArrayList<>(listeners)) {
            l.keyOKButton_Clicked(target, value.doubleValue());
        }
    }

    private void show(Color color) {
        display.setText(typed.length() == 0 ? "0" : typed.toString());
        display.setForeground(color);
    }

    private static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }
}
