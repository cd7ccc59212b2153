package dac.screens.yield;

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
    private final XCField tcvField = createField(true, 110, this::editTCV);
    private Listener tcvListener;

    public VoltageTCVControl(short[] deviceIds, int[] volts, int count, boolean[] enabled, int lineVoltage) {
        super(deviceIds, volts, count, enabled);
        tcv = lineVoltage;
        tcvField.setText(formatVolts(tcv));
        addRow("TCV", tcvField, createButton(getMsg("Set TCV"), e -> {
            closePad();
            tcvListener.setTCVVoltage(tcv);
        }));
    }

    public void setListener(Listener listener) {
        super.setListener(listener);
        tcvListener = listener;
    }

    /** The screen refuses 10.00 V and more for the TCV. */
    private void editTCV() {
        editVolts(tcvField, getMsg("Set TCV Voltage"), tcv, 999, value -> {
            tcv = value;
            tcvField.setText(formatVolts(value));
        });
    }
}
