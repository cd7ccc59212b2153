package dac.screens.yield;

import dac.screens.G2Client;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;

/**
 * The voltage editor of a Yield-D line: the device voltages as in VoltageControl, plus the line's
 * TCV voltage, which its own button sends while the dialog stays open.
 */
public class VoltageTCVControl extends VoltageControl {

    private static final long serialVersionUID = 1L;

    public interface Listener extends VoltageControl.Listener {
        /** The TCV voltage in hundredths of a volt. */
        void setTCVVoltage(int voltage);
    }

    private int tcv;
    private Listener tcvListener;

    public VoltageTCVControl(short[] deviceIds, int[] volts, int count, boolean[] enabled, int lineVoltage) {
        super(deviceIds, volts, count, enabled);
        tcv = lineVoltage;
        XCField tcvField = new XCField(formatVolts(tcv), SwingConstants.TRAILING);
        tcvField.setBackground(Color.GREEN);
        // The screen refuses 10.00 V and more for the TCV.
        tcvField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                editPad(tcvField, getMsg("Set TCV Voltage"), tcv, 999, value -> {
                    tcv = value;
                    tcvField.setText(formatVolts(value));
                });
            }
        });
        addRow("TCV", tcvField, ModalGlassPane.createButton(getMsg("Set TCV"), e -> {
            closePad();
            tcvListener.setTCVVoltage(tcv);
        }));
    }

    public void setListener(Listener listener) {
        super.setListener(listener);
        tcvListener = listener;
    }

    private static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }
}
