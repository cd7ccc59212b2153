package dac.remote;

import dac.data.G2Record;

/** Answer of RemoteServer.remoteRequest: the record read, and a result that is 0 on success. */
public class RemoteRecord extends G2Record {
    private static final long serialVersionUID = 1L;

    public int result;

    public RemoteRecord(int result, Object key, Object data) {
        super(key, data);
        this.result = result;
    }
}
