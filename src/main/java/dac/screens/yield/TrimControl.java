package dac.screens.yield;

import dac.G2Prefs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Sets the line's trim: the percent trimmed off (10 = 10 %) and the primary device, which gives
 * the extra back. "None" (id -1) clears the trim.
 */
public class TrimControl extends ModalEditor {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        /** primaryDeviceId is a device id, or -1 for none. */
        void sendTrimPercent(double trimPercent, int primaryDeviceId);

        void cancelEditor();
    }

    private final XCField percentField = createField(true, 90, this::editPercent);
    private final ButtonGroup group = new ButtonGroup();
    private final JRadioButton none;
    private double trimPercent;
    private Listener listener;

    /** The screen argument is not needed; the devices give the primary choices. */
    public TrimControl(DNSScreen screen, List<LineDevice> devices) {
        super(getMsg("Set Trim"), 6);
        JPanel center = new JPanel(new BorderLayout(0, 6));
        center.setOpaque(false);
        JPanel trimRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        trimRow.setOpaque(false);
        trimRow.add(createLabel(getMsg("% Trim")));
        trimRow.add(percentField);
        center.add(trimRow, BorderLayout.NORTH);

        JPanel primary = new JPanel(new GridLayout(0, 2, 10, 2));
        primary.setOpaque(false);
        primary.setBorder(BorderFactory.createTitledBorder(getMsg("Primary")));
        none = addChoice(primary, getMsg("None"), -1);
        none.setSelected(true);
        for (LineDevice device : devices) {
            addChoice(primary, getMsg("Layer") + " " + device.getId() + "  " + device.getDescription().trim(),
                    device.getId());
        }
        // The choices keep their height; the rest of the dialog stays empty below them.
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(primary, BorderLayout.NORTH);
        center.add(holder, BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);
        addButtons(() -> listener.sendTrimPercent(trimPercent,
                Integer.parseInt(group.getSelection().getActionCommand())), () -> listener.cancelEditor());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The current trim; a primary id of -1 (or one not on the line) selects None. */
    public void setInitialValues(double trimPercent, int primaryDeviceId) {
        this.trimPercent = trimPercent;
        showPercent();
        none.setSelected(true);
        for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
            AbstractButton choice = e.nextElement();
            if (choice.getActionCommand().equals(String.valueOf(primaryDeviceId))) {
                choice.setSelected(true);
            }
        }
    }

    /** Below 100 %, which would leave nothing to send. */
    private void editPercent() {
        openPad(percentField, getMsg("% Trim"), 1, 999, Math.round(trimPercent * 10), value -> {
            trimPercent = value;
            showPercent();
        });
    }

    private JRadioButton addChoice(JPanel panel, String text, int id) {
        JRadioButton choice = new JRadioButton(text);
        choice.setFont(G2Prefs.LABEL_FONT);
        choice.setOpaque(false);
        choice.setActionCommand(String.valueOf(id));
        group.add(choice);
        panel.add(choice);
        return choice;
    }

    private void showPercent() {
        percentField.setText(String.format(Locale.ENGLISH, "%.1f", trimPercent));
    }
}
