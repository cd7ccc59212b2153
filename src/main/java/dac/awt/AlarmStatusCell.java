package dac.awt;

/**
 * Status of one alarm-log row: its state (0 alarm, 1 silenced, 2 condition fixed, 3 off line), by
 * which BlenderAlarmPanel colours the row, and the text it shows.
 */
public class AlarmStatusCell {

    private int state;
    private String message = "";

    /** The blender and the alarm code are the row's; the log shows them in its own columns. */
    public AlarmStatusCell(short blenderId, int alarm) {
    }

    public void setState(int state, String message) {
        this.state = state;
        this.message = message;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return message;
    }
}
