package dac.data;

/** Kind of a database request or of a change that the server reports. */
public enum DatabaseMethod {
    GET, WRITE, DELETE;

    /** True when the record was written (added or replaced), so its new data can be read. */
    public boolean isUpdate() {
        return this == WRITE;
    }
}
