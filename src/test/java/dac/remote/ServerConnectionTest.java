/*
 * Sends one GET of a blender record through ServerConnection to a StandInServer loaded with the
 * sample plant properties file. Each test starts a fresh server on a free port, looks up
 * "RemoteServer" in the RMI registry at that port, and builds the connection from the remote
 * server and the id that registerClient returns. stop shuts the server down after each test, so no
 * test sees another's server.
 */
package dac.remote;

import com.maguire.gg.common.DeviceState;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseMethod;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** A request through the connection as G2Client makes it: registry lookup, then registration. */
class ServerConnectionTest {

    private StandInServer standIn;
    private ServerConnection connection;

    @BeforeEach
    void connect() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed at once so that
        // the StandInServer can bind that same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        standIn = StandInServer.start(port, Paths.get("stubs/standin/plant.properties"));
        // The registry is looked up at the port the server was just started on, after start has
        // returned.
        RemoteServer server = (RemoteServer) LocateRegistry.getRegistry("localhost", port).lookup("RemoteServer");
        connection = new ServerConnection(server, server.registerClient());
    }

    @AfterEach
    void stop() throws Exception {
        standIn.stop();
    }

    @Test
    void remoteRequestGetsABlender() throws Exception {
        // A result of 0 means the record was found. Blender 1's description comes back padded with
        // trailing spaces, while its material code is compared trimmed.
        RemoteRecord r = connection.remoteRequest(0, DatabaseMethod.GET, new BlenderKey((short) 1), new BlenderData());
        assertEquals(0, r.result);
        BlenderData d = (BlenderData) r.data;
        assertEquals("Line A outer layer  ", d.getDesc());
        assertEquals(DeviceState.ON_LINE, d.getState());
        assertEquals("LLDPE-C4", d.getMatCode(0).trim());

        // Key 200 is not in the sample plant, so the request reports a nonzero result in the
        // record instead of data.
        r = connection.remoteRequest(0, DatabaseMethod.GET, new BlenderKey((short) 200), new BlenderData());
        assertNotEquals(0, r.result);
    }
}
