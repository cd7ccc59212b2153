package dac.data.filters;

import java.io.Serializable;

/**
 * A query on one table for RemoteServer.multiRequest: the key and data templates of the table,
 * an SQL WHERE clause and the largest number of records to return.
 */
public class GenericFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object key;
    private final Object data;
    private final String where;
    private final int maxRecords;

    public GenericFilter(Object key, Object data, String where, int maxRecords) {
        this.key = key;
        this.data = data;
        this.where = where;
        this.maxRecords = maxRecords;
    }

    public Object getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }

    public String getWhere() {
        return where;
    }

    public int getMaxRecords() {
        return maxRecords;
    }
}
