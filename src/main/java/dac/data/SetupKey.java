package dac.data;

import java.io.Serializable;

/** Key of one setup option (server table 7, local table 10001). Ids go up to 2000076. */
public class SetupKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;

    public SetupKey(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
