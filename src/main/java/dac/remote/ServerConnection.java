package dac.remote;

import dac.data.DatabaseMethod;

import java.rmi.RemoteException;

/**
 * The client's connection: the server stub and the id the client registered under. A null server
 * means disconnected.
 */
public class ServerConnection {

    public RemoteServer server;
    public RemoteClientId clientId;

    public ServerConnection(RemoteServer server, RemoteClientId clientId) {
        this.server = server;
        this.clientId = clientId;
    }

    public boolean isValid() {
        return server != null;
    }

    /** server.remoteRequest under this client's id. */
    public RemoteRecord remoteRequest(int tableCode, DatabaseMethod method, Object key, Object data)
            throws RemoteException {
        return server.remoteRequest(clientId, tableCode, method, key, data);
    }
}
