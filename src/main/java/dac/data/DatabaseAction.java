package dac.data;

import java.io.Serializable;

/**
 * One change to a table that the server reports to its clients: the table code, what happened,
 * and the key and data of the record. Listeners cast the key and data by table code.
 */
public class DatabaseAction implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int databaseCode;
    private final DatabaseMethod method;
    private final Object key;
    private final Object data;

    public DatabaseAction(int databaseCode, DatabaseMethod method, Object key, Object data) {
        this.databaseCode = databaseCode;
        this.method = method;
        this.key = key;
        this.data = data;
    }

    public int getDatabaseCode() {
        return databaseCode;
    }

    public DatabaseMethod getMethod() {
        return method;
    }

    public Object getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }
}
