package dac.data;

import java.io.Serializable;

/** One record of a table: its key and its data, cast by the caller according to the table. */
public class G2Record implements Serializable {
    private static final long serialVersionUID = 1L;

    public Object key;
    public Object data;

    public G2Record(Object key, Object data) {
        this.key = key;
        this.data = data;
    }
}
