package dac.screens.yield;

import dac.G2Prefs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A message with a coloured header and one button, shown on the modal pane. The button answers 0
 * and then exits; the box has its size as soon as it is built, so it can be centred before it is
 * added.
 */
public class MessageBoxPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        /** The index of the button pressed. */
        void answer(int reply);

        void messageBoxExit();
    }

    private final List<Listener> listeners = new ArrayList<>();

    public MessageBoxPanel(String header, String text, String buttonLabel, Color headerColor) {
        super(new BorderLayout(0, 10));
        setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
        setBackground(Color.WHITE);

        JLabel head = new JLabel(header, SwingConstants.CENTER);
        head.setFont(G2Prefs.BUTTON_FONT);
        head.setOpaque(true);
        head.setBackground(headerColor);
        head.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        add(head, BorderLayout.NORTH);

        // HTML wraps a long text at 280 pixels.
        JLabel body = new JLabel("<html><div style='width:280px;text-align:center'>" + text
                + "</div></html>", SwingConstants.CENTER);
        body.setFont(G2Prefs.LABEL_FONT);
        body.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        add(body, BorderLayout.CENTER);

        JButton button = new JButton(buttonLabel);
        button.setFont(G2Prefs.BUTTON_FONT);
        button.setBackground(G2Prefs.BUTTON_BG);
        button.addActionListener(e -> {
            // A copy, because messageBoxExit unregisters its listener.
            for (Listener l : new ArrayList<>(listeners)) {
                l.answer(0);
                l.messageBoxExit();
            }
        });
        JPanel south = new JPanel();
        south.setOpaque(false);
        south.add(button);
        add(south, BorderLayout.SOUTH);

        setSize(getPreferredSize());
    }

    public void addMessageBoxListener(Listener l) {
        listeners.add(l);
    }

    public void removeMessageBoxListener(Listener l) {
        listeners.remove(l);
    }
}
