package dac.data;

import java.io.Serializable;

/** Data of a line-state action (code 99999): the line's current state. */
public class ExtrusionLineData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ExtrusionLineState state;

    public ExtrusionLineData(ExtrusionLineState state) {
        this.state = state;
    }

    public ExtrusionLineState getState() {
        return state;
    }
}
