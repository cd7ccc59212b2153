package dac.remote;

import java.io.Serializable;
import java.util.UUID;

/** Opaque identity of one registered client session, given by RemoteServer.registerClient. */
public class RemoteClientId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    /** A new, unique id. */
    public RemoteClientId() {
        id = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteClientId && ((RemoteClientId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
