/*
 * Starts the test client and its server, then records the type of every list-data event that
 * LineList fires while one line is written, rewritten with another device id and deleted through
 * the server. After each step it waits for the change to reach the list and checks the list size
 * against the starting size. At the end it checks that the events came in order: added, changed,
 * removed.
 */
package com.maguire.gg.client;

import static dac.screens.ClientTestSupport.onEdt;
import static dac.screens.ClientTestSupport.runOnEdt;
import static dac.screens.ClientTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.data.DatabaseMethod;
import dac.data.LineData;
import dac.data.LineKey;
import dac.screens.ClientTestSupport;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The client's line list follows the server's line table, as G2Client hands it the actions. */
class LineListTest {

    @Test
    void followsALineThatTheServerWritesAndDeletes() throws Exception {
        StandInServer server = ClientTestSupport.start();
        LineList lines = LineList.get();
        List<Integer> events = new ArrayList<>();
        ListDataListener listener = new ListDataListener() {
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
        // The size is taken before listening starts, so each size check below counts against the
        // lines the server already lists.
        int size = onEdt(lines::getSize);
        runOnEdt(() -> lines.addListDataListener(listener));
        try {
            LineData data = new LineData();
            data.setId((short) 4, 0);
            server.remoteRequest(null, 3, DatabaseMethod.WRITE, new LineKey("LINE C"), data);
            // The write reaches the list later, on another thread, so each step polls with
            // waitUntil and then reads the list only through onEdt.
            waitUntil("LINE C is listed", () -> lines.find("LINE C") != null);
            LineItem item = onEdt(() -> lines.find("LINE C"));
            assertEquals(size + 1, onEdt(lines::getSize));
            // The stored name is padded with spaces to twenty characters ("LINE C" plus 14
            // spaces), and find accepts the padded form as well as the short one.
            assertEquals("LINE C              ", item.key.getName());
            assertEquals(item, onEdt(() -> lines.find(item.key.getName())));

            // Writing the same key again with device 7 must update the entry it already has: the
            // size stays at size + 1 and a CONTENTS_CHANGED event fires, not a second
            // INTERVAL_ADDED.
            data.setId((short) 7, 0);
            server.remoteRequest(null, 3, DatabaseMethod.WRITE, new LineKey("LINE C"), data);
            waitUntil("LINE C holds device 7", () -> lines.find("LINE C").data.getId(0) == 7);
            assertEquals(size + 1, onEdt(lines::getSize));

            server.remoteRequest(null, 3, DatabaseMethod.DELETE, new LineKey("LINE C"), null);
            waitUntil("LINE C is gone", () -> lines.find("LINE C") == null);
            assertEquals(size, onEdt(lines::getSize));
            assertEquals(List.of(ListDataEvent.INTERVAL_ADDED, ListDataEvent.CONTENTS_CHANGED,
                    ListDataEvent.INTERVAL_REMOVED), onEdt(() -> events));
        } finally {
            // The recorder is detached in finally, so it is removed even when an assertion fails.
            runOnEdt(() -> lines.removeListDataListener(listener));
        }
    }
}
