package dac.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies one sent command by its event id and response code, so that the server's response
 * (an action on table RESPONSE) can be matched to the event monitor row of the command.
 */
public class ResponseKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Database code of the action by which the server answers a command. */
    public static final int RESPONSE = 999;

    private final String eventId;
    private final int code;

    public ResponseKey(String eventId, int code) {
        this.eventId = eventId;
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResponseKey && ((ResponseKey) o).code == code
                && Objects.equals(((ResponseKey) o).eventId, eventId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventId, code);
    }
}
