package dac.remote;

import dac.data.G2Record;

import java.util.ArrayList;

/** One page of records from RemoteServer.multiRequest, in key order; result is 0 on success. */
public class QueryResult extends ArrayList<G2Record> {
    private static final long serialVersionUID = 1L;

    public int result;
}
