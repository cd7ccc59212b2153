package dac.data;

import java.io.Serializable;

/**
 * Key of the activity log (table 14). Records are ordered by time, then source, then type; in
 * SQL the source is the column "type" and the type is the column "subtype".
 */
public class ActivityKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private long time;
    private int source;
    private int type;

    /** Record time in milliseconds on the server clock. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
