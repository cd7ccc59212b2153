package dac.awt;

/**
 * Status of one alarm-log row: which blender and alarm code it is about, its state (0 alarm, 1
 * silenced, 2 condition fixed, 3 off line), by which BlenderAlarmPanel colours the row, and the
 * text it shows.
 */
public class AlarmStatusCell {

    private final short blenderId;
    private final int alarm;
    private int state;
    private String message = "";

    public AlarmStatusCell(short blenderId, int alarm) {
        this.blenderId = blenderId;
        this.alarm = alarm;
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
