package dac.awt;

import dac.data.ResponseKey;

import java.text.DateFormat;
import java.util.Date;

/**
 * First cell of an event-monitor row: the key of the server's answer to the command, and the
 * time the answer came, which is what the cell shows ("Time Finished"; blank until then).
 */
public class KeyCell {

    private final ResponseKey key;
    private Date timeFinished;

    public KeyCell(ResponseKey key) {
        this.key = key;
    }

    public ResponseKey getKey() {
        return key;
    }

    public void setTimeFinished(Date time) {
        timeFinished = time;
    }

    @Override
    public String toString() {
        return timeFinished == null ? "" : DateFormat.getDateTimeInstance().format(timeFinished);
    }
}
