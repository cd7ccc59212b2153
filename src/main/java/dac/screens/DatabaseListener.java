package dac.screens;

import dac.data.DatabaseAction;
import dac.remote.ServerConnection;

/**
 * Receives every database action that the server reports, on the event dispatch thread, and is
 * told when the connection changes. A disconnect is a ServerConnection whose server is null.
 */
public interface DatabaseListener {

    void setRemoteServer(ServerConnection server);

    void databaseActionPerformed(DatabaseAction action);
}
