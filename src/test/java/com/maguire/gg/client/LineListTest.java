package com.maguire.gg.client;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.LineData;
import dac.data.LineKey;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The line list follows the server's line table as G2Client feeds it, on the EDT. */
class LineListTest {

    private StandInServer standIn;
    private ServerConnection connection;
    private final List<Integer> events = new ArrayList<>();
    private final ListDataListener listener = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            events.add(e.getType());
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            events.add(e.getType());
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            events.add(e.getType());
        }
    };

    @BeforeEach
    void connect() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        standIn = StandInServer.start(port, Paths.get("stubs/standin/plant.properties"));
        RemoteServer server = (RemoteServer) LocateRegistry.getRegistry("localhost", port).lookup("RemoteServer");
        connection = new ServerConnection(server, server.registerClient());
        LineList lines = LineList.get();
        SwingUtilities.invokeAndWait(() -> {
            try {
                lines.load(connection);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            lines.addListDataListener(listener);
        });
    }

    @AfterEach
    void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            LineList.get().removeListDataListener(listener);
            LineList.get().clear();
        });
        standIn.stop();
    }

    /** Hands the server's queued actions to the list, as G2Client's poller does. */
    private void deliverActions() throws Exception {
        List<DatabaseAction> actions = connection.server.getDatabaseActions(connection.clientId);
        SwingUtilities.invokeAndWait(() -> actions.forEach(LineList.get()::databaseActionPerformed));
    }

    @Test
    void followsALineThatTheServerWritesAndDeletes() throws Exception {
        LineList lines = LineList.get();
        assertEquals(2, lines.getSize());
        assertNotNull(lines.find("LINE A"));

        LineData data = new LineData();
        data.setId((short) 4, 0);
        connection.remoteRequest(3, DatabaseMethod.WRITE, new LineKey("LINE C"), data);
        deliverActions();
        assertEquals(3, lines.getSize());
        LineItem item = lines.find("LINE C");
        assertEquals("LINE C              ", item.key.getName());
        assertEquals(4, item.data.getId(0));
        assertEquals(item, lines.find(item.key.getName()));

        data.setId((short) 7, 0);
        connection.remoteRequest(3, DatabaseMethod.WRITE, new LineKey("LINE C"), data);
        deliverActions();
        assertEquals(3, lines.getSize());
        assertEquals(7, lines.find("LINE C").data.getId(0));

        connection.remoteRequest(3, DatabaseMethod.DELETE, new LineKey("LINE C"), null);
        deliverActions();
        assertEquals(2, lines.getSize());
        assertNull(lines.find("LINE C"));
        assertEquals(List.of(ListDataEvent.INTERVAL_ADDED, ListDataEvent.CONTENTS_CHANGED,
                ListDataEvent.INTERVAL_REMOVED), events);
    }
}
