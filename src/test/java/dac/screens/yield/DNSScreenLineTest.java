/*
 * Drives the yield screen's line controls on line A: line selection, Auto and Manual locking,
 * total throughput, target line speed and yield, downstream voltage and trim, plus the message
 * each failed server call raises. Like the layer tests, each action is checked through
 * finishedRows read from a monitorRows mark and through the values the server holds. Edits to a
 * locked line's total, speed and yield ask for confirmation in a dialog, answered YES before the
 * job goes out; the downstream voltage goes out with no dialog. Each failing block names the
 * server call it expects to fail and checks the text of the message box. Devices and trim values
 * changed here are put back in finally blocks.
 */
package dac.screens.yield;

import static dac.screens.ClientTestSupport.answerDialog;
import static dac.screens.ClientTestSupport.click;
import static dac.screens.ClientTestSupport.find;
import static dac.screens.ClientTestSupport.onEdt;
import static dac.screens.ClientTestSupport.runOnEdt;
import static dac.screens.ClientTestSupport.waitUntil;
import static dac.screens.yield.YieldScreens.LAYERS;
import static dac.screens.yield.YieldScreens.LINE;
import static dac.screens.yield.YieldScreens.button;
import static dac.screens.yield.YieldScreens.editor;
import static dac.screens.yield.YieldScreens.failing;
import static dac.screens.yield.YieldScreens.field;
import static dac.screens.yield.YieldScreens.finishedRows;
import static dac.screens.yield.YieldScreens.keypad;
import static dac.screens.yield.YieldScreens.label;
import static dac.screens.yield.YieldScreens.layer;
import static dac.screens.yield.YieldScreens.layerIds;
import static dac.screens.yield.YieldScreens.linePanel;
import static dac.screens.yield.YieldScreens.lock;
import static dac.screens.yield.YieldScreens.messageBox;
import static dac.screens.yield.YieldScreens.monitorRows;
import static dac.screens.yield.YieldScreens.screen;
import static dac.screens.yield.YieldScreens.select;
import static dac.screens.yield.YieldScreens.server;
import static dac.screens.yield.YieldScreens.shows;
import static dac.screens.yield.YieldScreens.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maguire.gg.client.LineList;

import dac.G2Prefs;
import dac.data.DatabaseMethod;
import dac.data.LineData;
import dac.data.LineKey;
import dac.remote.TrimSettings;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The yield screen's line jobs on line A (Yield-D, master 1) against the stand-in. */
class DNSScreenLineTest {

    @BeforeEach
    void openLineA() throws Exception {
        YieldScreens.openLineA();
    }

    @AfterEach
    void restore() throws Exception {
        YieldScreens.restore();
    }

    /** "400 kgs/hr" as the screen writes a raw (tenths of a gram per hour) total. */
    static String kgPerHour(long raw) {
        // Raw is in ten-thousandths of a kg per hour, rounded to whole kg with grouping. For
        // example, 4,000,000 gives " 400 kgs/hr" and 12,345,678 gives " 1,235 kgs/hr".
        return String.format(Locale.ENGLISH, " %,.0f kgs/hr", raw * 0.0001);
    }

    @Test
    void choosingALineShowsItsLayersThroughputSpeedYieldAndMode() throws Exception {
        select("LINE B");
        // Line B's expected total is layer 7's steady rate alone; layer 4 is expected to show
        // gray.
        long lineB = server.getSteadyRate((short) 7);
        runOnEdt(() -> {
            assertEquals(List.of("4", "7"), layerIds());
            assertEquals(Color.GRAY, layer(4).getBackground());
            assertEquals(kgPerHour(lineB), field(screen, "Total Throughput").getText());
            // An extrusion line has no mode label and no line values.
            assertNull(label(screen, "Yield-D Mode"));
            assertNull(label(screen, "Line Speed"));
        });

        select(LINE);
        long total = 0;
        for (short id : LAYERS) {
            total += server.getSteadyRate(id);
        }
        // Speed per second is the master's PTR / CPL.
        double speed = server.getPTR((short) 1) / (double) server.getCPL((short) 1);
        String actualSpeed = String.format(Locale.ENGLISH, "%,.1f", speed * 60);
        String yield = String.format(Locale.ENGLISH, "%.2f", total / (36000 * speed));
        // The target speed is held as a count, so it is divided by CPL and multiplied by 60 to get
        // the shown per-minute value.
        String targetSpeed = String.format(Locale.ENGLISH, "%,.1f",
                server.getTargetLineSpeed(LINE) / (double) server.getCPL((short) 1) * 60);
        String targetYield = String.format(Locale.ENGLISH, "%.2f", server.getTargetYield(LINE));
        String lineA = kgPerHour(total);
        runOnEdt(() -> {
            assertEquals(List.of("1", "2", "3"), layerIds());
            assertTrue(find(layer(2), XCField.class, f -> f.getText().equals("Line A core layer")) != null);
            assertEquals(lineA, field(screen, "Total Throughput").getText());
            assertEquals(actualSpeed, field(linePanel(), "Line Speed").getText());
            assertEquals(targetSpeed, target(linePanel(), "Line Speed").getText());
            assertEquals(yield, field(linePanel(), "Yield").getText());
            assertEquals(targetYield, target(linePanel(), "Yield").getText());
            assertTrue(label(screen, "Yield-D Mode").isShowing());
        });
    }

    @Test
    void aLineNamedLongerThanItsKeyIsListedOnceShownAndDeleted() throws Exception {
        // The key's name is longer than the list entry, which is expected to be the first 19
        // characters, "LINE C ON THE NORTH".
        LineKey key = new LineKey("LINE C ON THE NORTH WALL");
        LineData line = new LineData();
        line.setId((short) 7, 0);
        try {
            server.remoteRequest(null, 3, DatabaseMethod.WRITE, key, line);
            line.setSpecificGravity(905);
            // The same key is written twice with a changed gravity, so the list count below checks
            // that a rewrite does not add a second entry.
            server.remoteRequest(null, 3, DatabaseMethod.WRITE, key, line);
            // Waiting for gravity 905 ensures the second write reached the client before the
            // entries are counted.
            waitUntil("the second record arrives", () -> LineList.get().find(key.getName()) != null
                    && LineList.get().find(key.getName()).data.getSpecificGravity() == 905);
            assertEquals(1, onEdt(() -> listed("LINE C ON THE NORTH")));
            select("LINE C ON THE NORTH");
            runOnEdt(() -> assertEquals(List.of("7"), layerIds()));
        } finally {
            // Deletes the line even if an assertion failed, so other tests never see it in the
            // list.
            server.remoteRequest(null, 3, DatabaseMethod.DELETE, key, line);
        }
        waitUntil("the line is gone", () -> listed("LINE C ON THE NORTH") == 0);
    }

    /** How many of the screen's lines show the name. */
    static int listed(String name) {
        // Only the showing combo box is used; item names are trimmed before the exact comparison,
        // and the count is 0 when no item matches.
        JComboBox<?> lines = find(screen, JComboBox.class, Component::isShowing);
        int n = 0;
        for (int i = 0; i < lines.getItemCount(); i++) {
            n += lines.getItemAt(i).toString().trim().equals(name) ? 1 : 0;
        }
        return n;
    }

    @Test
    void autoLocksAndManualUnlocksTheLine() throws Exception {
        AbstractButton auto = onEdt(() -> button(screen, "Auto"));
        AbstractButton manual = onEdt(() -> button(screen, "Manual"));
        int from = monitorRows();
        runOnEdt(auto::doClick);
        // One Auto click sends a lock job to each of the three layers in layer order.
        assertEquals(List.of("thruput.GIF lock.gif 1 done", "thruput.GIF lock.gif 2 done",
                "thruput.GIF lock.gif 3 done"), finishedRows(from, 3));
        for (short id : LAYERS) {
            assertTrue(server.remoteGetThruput(id).ecStatus.isLocked());
        }
        // The colors update after the jobs finish, so they are polled rather than read once.
        waitUntil("Auto shows the locked line", () -> auto.getBackground().equals(Color.GREEN)
                && manual.getBackground().equals(G2Prefs.BUTTON_BG));

        from = monitorRows();
        runOnEdt(manual::doClick);
        // Manual sends an unlock job to each layer in the same order.
        assertEquals(List.of("yield.GIF unlock.gif 1 done", "yield.GIF unlock.gif 2 done",
                "yield.GIF unlock.gif 3 done"), finishedRows(from, 3));
        for (short id : LAYERS) {
            assertFalse(server.remoteGetThruput(id).ecStatus.isLocked());
        }
        waitUntil("Manual shows the unlocked line", () -> manual.getBackground().equals(Color.GREEN)
                && auto.getBackground().equals(G2Prefs.BUTTON_BG));
    }

    @Test
    void totalThroughputOfALockedLineIsSharedByTargetPercents() throws Exception {
        lock(true);
        int from = monitorRows();
        runOnEdt(() -> click(field(screen, "Total Throughput")));
        keypad("400");
        assertTrue(answerDialog(JOptionPane.YES_OPTION).startsWith("Change Total Throughput from"));
        // A single job covers the line, yet each layer ends with its own share.
        assertEquals(List.of("thruput.GIF 400.0 1 done"), finishedRows(from, 1));
        long total = 0;
        for (short id : LAYERS) {
            // Each share is 4,000,000 × percent / 1000, rounded; a percent held as 500 gives
            // 2,000,000.
            long share = Math.round(4_000_000L * server.getTargetPercent(LINE, id) / 1000.0);
            assertEquals(share, server.remoteGetThruput(id).thruput);
            total += share;
        }
        shows(kgPerHour(total), () -> field(screen, "Total Throughput"));
    }

    @Test
    void lineSpeedOfALockedLineGoesToTheLine() throws Exception {
        lock(true);
        int from = monitorRows();
        runOnEdt(() -> click(target(linePanel(), "Line Speed")));
        keypad("120");
        answerDialog(JOptionPane.YES_OPTION);
        // 120 per minute goes out as 2.00 per second.
        assertEquals(List.of("linespeed.GIF 120.00 1 done"), finishedRows(from, 1));
        // Sent per second (2.0); the stand-in keeps the count speed / 60 * CPL.
        assertEquals(2 * server.getCPL((short) 1), server.getTargetLineSpeed(LINE));
        shows("120.0", () -> target(linePanel(), "Line Speed"));
    }

    @Test
    void targetYieldGoesToTheLineAndItsMaster() throws Exception {
        lock(true);
        int from = monitorRows();
        runOnEdt(() -> click(target(linePanel(), "Yield")));
        keypad("61.25");
        answerDialog(JOptionPane.YES_OPTION);
        assertEquals(List.of("yield.GIF 61.25 1 done"), finishedRows(from, 1));
        assertEquals(61.25, server.getTargetYield(LINE));
        // The target yield lands both on the line and on the shadow of master blender 1.
        assertEquals(61.25, server.getShadowBlender(null, (short) 1).getYieldExtended());
        shows("61.25", () -> target(linePanel(), "Yield"));
    }

    @Test
    void lineVoltageOfAnUnlockedYieldDLineIsTheDownstreamVoltage() throws Exception {
        // The line is left unlocked here, and the typed voltage goes out at once as the TCV of
        // master 1.
        int from = monitorRows();
        runOnEdt(() -> click(field(linePanel(), "Voltage")));
        keypad("2.55");
        assertEquals(List.of("tcv.GIF 2.55 1 done"), finishedRows(from, 1));
        assertEquals(255, server.getParameter((short) 1, "TCV"));
        shows("2.55", () -> field(linePanel(), "Voltage"));
    }

    @Test
    void aLineValueThatDoesNotReachTheServerShowsAnError() throws Exception {
        failing("setDownStreamVoltage", () -> {
            runOnEdt(() -> click(field(linePanel(), "Voltage")));
            keypad("2.55");
            assertEquals("Failed to set voltage", messageBox());
        });
        // The three edits after this, on speed, yield and total, are made on a locked line, as in
        // the tests above.
        lock(true);
        failing("setTargetLineSpeed", () -> {
            runOnEdt(() -> click(target(linePanel(), "Line Speed")));
            keypad("120");
            answerDialog(JOptionPane.YES_OPTION);
            assertEquals("Failed to send new line speed.", messageBox());
        });
        failing("setTargetYield", () -> {
            runOnEdt(() -> click(target(linePanel(), "Yield")));
            keypad("61.25");
            answerDialog(JOptionPane.YES_OPTION);
            assertEquals("Failed to send new yield", messageBox());
        });
        failing("setTargetThruput", () -> {
            runOnEdt(() -> click(field(screen, "Total Throughput")));
            keypad("400");
            answerDialog(JOptionPane.YES_OPTION);
            assertEquals("Failed to set thruput", messageBox());
        });

        // A locked extrusion line sends each layer its share of the total.
        short[] lineB = { 4, 7 };
        try {
            for (short id : lineB) {
                // Line B's devices are locked directly on the server, so the screen shows line B
                // as locked.
                server.lineLockDevice(null, "LINE B", id, "");
            }
            // Layer 7's throughput is saved before the edit, so the check after the failed send
            // can compare against it.
            long rate = server.remoteGetThruput((short) 7).thruput;
            select("LINE B");
            // A green Total Throughput field is the screen's sign that the line is locked.
            waitUntil("line B shows the lock", () -> field(screen, "Total Throughput").getBackground().equals(Color.GREEN));
            failing("sendThruput", () -> {
                runOnEdt(() -> click(field(screen, "Total Throughput")));
                keypad("100");
                answerDialog(JOptionPane.YES_OPTION);
                assertEquals("Failed to set thruput", messageBox());
            });
            assertEquals(rate, server.remoteGetThruput((short) 7).thruput);
        } finally {
            // Unlocks line B's devices even when an assertion failed.
            for (short id : lineB) {
                server.lineUnlockDevice(null, "LINE B", id, "");
            }
        }
    }

    @Test
    void trimPercentAndPrimaryLayerGoToTheLine() throws Exception {
        try {
            runOnEdt(() -> click(field(screen, "% Trim")));
            TrimControl trim = editor(TrimControl.class);
            runOnEdt(() -> click(field(trim, "% Trim")));
            keypad("7.5");
            runOnEdt(() -> {
                // The trailing space keeps the match to "Layer 2 ..." and off labels such as
                // "Layer 20".
                find(trim, JRadioButton.class, b -> b.getText().startsWith("Layer 2 ")).doClick(0);
                button(trim, "Apply").doClick(0);
            });
            TrimSettings trimmed = server.getTrimValues(LINE);
            assertEquals(7.5, trimmed.getTrimPercent());
            assertEquals(2, trimmed.getPrimaryId());
            runOnEdt(() -> {
                // Apply is expected to close the trim editor and update the screen's % Trim field.
                assertFalse(trim.isShowing());
                assertEquals("7.5", field(screen, "% Trim").getText());
            });
        } finally {
            // Resets trim to 5.0 with primary layer 1.
            server.setTrimValues(LINE, 5.0, 1);
        }
    }
}
