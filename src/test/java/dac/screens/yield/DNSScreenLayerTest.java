/*
 * Drives the yield screen's layer editors on line A through Swing and checks two things: the jobs
 * the monitor lists as finished and the values the server then holds. Each test takes a
 * monitorRows mark, clicks a layer field on the event thread, types on the keypad and presses
 * Apply or Set. It then reads finishedRows from that mark, so only the rows it produced are
 * counted. Values travel scaled: volts and offsets in hundredths, throughput in ten-thousandths of
 * a kg per hour, and target percents in tenths. Line-wide values that a test changes are saved
 * first and put back in a finally block.
 */
package dac.screens.yield;

import static dac.screens.ClientTestSupport.click;
import static dac.screens.ClientTestSupport.desktop;
import static dac.screens.ClientTestSupport.find;
import static dac.screens.ClientTestSupport.frame;
import static dac.screens.ClientTestSupport.onEdt;
import static dac.screens.ClientTestSupport.runOnEdt;
import static dac.screens.ClientTestSupport.waitUntil;
import static dac.screens.yield.YieldScreens.LAYERS;
import static dac.screens.yield.YieldScreens.LINE;
import static dac.screens.yield.YieldScreens.after;
import static dac.screens.yield.YieldScreens.button;
import static dac.screens.yield.YieldScreens.editor;
import static dac.screens.yield.YieldScreens.field;
import static dac.screens.yield.YieldScreens.finishedRows;
import static dac.screens.yield.YieldScreens.keypad;
import static dac.screens.yield.YieldScreens.label;
import static dac.screens.yield.YieldScreens.layer;
import static dac.screens.yield.YieldScreens.layerIds;
import static dac.screens.yield.YieldScreens.lineData;
import static dac.screens.yield.YieldScreens.lock;
import static dac.screens.yield.YieldScreens.monitorRows;
import static dac.screens.yield.YieldScreens.screen;
import static dac.screens.yield.YieldScreens.server;
import static dac.screens.yield.YieldScreens.setup;
import static dac.screens.yield.YieldScreens.shows;
import static dac.screens.yield.YieldScreens.writeLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.data.LineData;
import dac.screens.BlenderAlarmStatusText;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The yield screen's layer jobs on line A (1 MGF_PLUS with MGF 5, 2 with XOF, 3 unsteady). */
class DNSScreenLayerTest {

    /**
     * Runs before every test, so each one starts with line A selected on the screen.
     */
    @BeforeEach
    void openLineA() throws Exception {
        YieldScreens.openLineA();
    }

    @AfterEach
    void restore() throws Exception {
        YieldScreens.restore();
    }

    @Test
    void layerVoltageAndTheLineTCVGoOutFromTheYieldDVoltageEditor() throws Exception {
        // The mark must be read before the first click, or rows from earlier jobs would be counted
        // as this test's.
        int from = monitorRows();
        runOnEdt(() -> click(field(layer(2), "Voltage")));
        VoltageTCVControl editor = editor(VoltageTCVControl.class);
        runOnEdt(() -> click(field(editor, "Layer 2")));
        keypad("4.75");
        runOnEdt(() -> click(field(editor, "TCV")));
        keypad("3.10");
        // Set TCV sends the line's TCV on its own before Apply. That is why the TCV job is the
        // first finished row and Apply adds the layer voltage as the second. 3.10 is reported as
        // 3.1 and held as 310 hundredths.
        runOnEdt(() -> button(editor, "Set TCV").doClick(0));
        assertEquals(List.of("tcv.GIF 3.1 1 done"), finishedRows(from, 1));
        assertEquals(310, server.getParameter((short) 1, "TCV"));

        runOnEdt(() -> button(editor, "Apply").doClick(0));
        assertEquals(List.of("tcv.GIF 3.1 1 done", "XCV 4.75 2 done"), finishedRows(from, 2));
        // 4.75 V is held as 475 hundredths under the layer's XCV parameter.
        assertEquals(475, server.getParameter((short) 2, "XCV"));
        shows(" 4.75 V", () -> field(layer(2), "Voltage"));
    }

    @Test
    void layerThroughputGoesOutWithTheLocksOfTheThroughputEditor() throws Exception {
        int from = monitorRows();
        runOnEdt(() -> click(field(layer(2), "Thruput")));
        ThruputControl editor = editor(ThruputControl.class);
        runOnEdt(() -> click(field(editor, "Layer 2")));
        keypad("123.4");
        runOnEdt(() -> {
            // Layer 3 is not steady, so neither its throughput nor its lock can be set.
            assertFalse(after(editor, "Layer 3", 2).isEnabled());
            ((JCheckBox) after(editor, "Layer 1", 2)).doClick(0);
            button(editor, "Apply").doClick(0);
        });
        // The lock job on layer 2 finishes before its throughput job, and layer 1 is expected to
        // stay unlocked after the checkbox click.
        assertEquals(List.of("thruput.GIF lock.gif 2 done", "thruput.GIF 123.40 2 done"), finishedRows(from, 2));
        assertTrue(server.remoteGetThruput((short) 2).ecStatus.isLocked());
        assertFalse(server.remoteGetThruput((short) 1).ecStatus.isLocked());
        // Throughput is held in ten-thousandths of a kg per hour: 123.4 becomes 1,234,000.
        assertEquals(1234000, server.remoteGetThruput((short) 2).thruput);
        shows(" 123.4 kgs/hr", () -> field(layer(2), "Thruput"));
    }

    @Test
    void targetPercentsAndOffsetGoToTheLineAndReshareALockedTotal() throws Exception {
        // Indexed by layer id, so slot 0 stays unused and ids 1 to 3 fit a length of 4.
        int[] percents = new int[4];
        for (short id : LAYERS) {
            percents[id] = server.getTargetPercent(LINE, id);
        }
        int offset = server.getLayerOffset(LINE, (short) 3);
        try {
            // The total is reshared only on a locked line, so the lock goes on before the percents
            // are typed.
            lock(true);
            // The locked layers' throughputs are summed before the edit, because each layer's new
            // share is expected to come out of this sum.
            long total = 0;
            for (short id : LAYERS) {
                total += server.remoteGetThruput(id).thruput;
            }
            int from = monitorRows();
            // Layer 3 takes no XOF, so its editor shows the offsets that the client applies.
            runOnEdt(() -> click(field(layer(3), "Target %")));
            NewPercentControl editor = editor(NewPercentControl.class);
            // The three typed percents add up to 100, so the shares split the whole total.
            String[][] typed = { { "Layer 1", "50" }, { "Layer 2", "35" }, { "Layer 3", "15" } };
            for (String[] row : typed) {
                runOnEdt(() -> click(field(editor, row[0])));
                keypad(row[1]);
            }
            // The field two components after the Layer 3 label takes that layer's offset.
            runOnEdt(() -> click(after(editor, "Layer 3", 2)));
            keypad("0.80");
            runOnEdt(() -> button(editor, "Apply").doClick(0));

            List<String> rows = finishedRows(from, 3);
            double[] shares = { 0.50, 0.35, 0.15 };
            for (int i = 0; i < 3; i++) {
                // Each row carries share times total, converted to kg per hour. For example, a
                // total of 4,000,000 gives layer 1 0.50 × 4,000,000 × 0.0001 = 200.00.
                assertEquals(String.format(Locale.ENGLISH, "thruput.GIF %.2f %d done", shares[i] * total * 0.0001, i + 1),
                        rows.get(i));
                // Percents are held in tenths: 50 becomes 500, 35 becomes 350, 15 becomes 150.
                assertEquals((int) Math.round(shares[i] * 1000), server.getTargetPercent(LINE, LAYERS[i]));
            }
            assertEquals(80, server.getLayerOffset(LINE, (short) 3));
            shows("35.0", () -> field(layer(2), "Target %"));
            shows("0.80", () -> field(layer(3), "MGF Offset"));
        } finally {
            // Puts back the percents and offset read before the edit, even when an assertion
            // failed.
            for (short id : LAYERS) {
                server.setPercent(LINE, id, percents[id]);
            }
            server.setLayerOffset(LINE, (short) 3, offset);
        }
    }

    @Test
    void offsetEditorSendsTheXOFOfTheLayerAndTheOffsetsOfItsMGFs() throws Exception {
        int from = monitorRows();
        runOnEdt(() -> click(field(layer(1), "MGF Offset")));
        LayerOffsetEditor editor = editor(LayerOffsetEditor.class);
        runOnEdt(() -> click(field(editor, "Layer 5")));
        keypad("2.00");
        runOnEdt(() -> click(field(editor, "Layer 1")));
        keypad("1.25");
        runOnEdt(() -> button(editor, "Apply").doClick(0));
        // The layer's own XOF goes out before the offset of layer 5, its MGF, even though layer 5
        // was typed first.
        assertEquals(List.of("XOF 1.25 1 done", "Offset 2.00 5 done"), finishedRows(from, 2));
        assertEquals(125, server.getParameter((short) 1, "XOF"));
        assertEquals(200, server.getLayerOffset(LINE, (short) 5));
        shows("1.25", () -> field(layer(1), "MGF Offset"));
    }

    @Test
    void titleBarOpensTheLineBlenderWhichFollowsItsDeviceUntilClosed() throws Exception {
        // The title bar's field reading "2" is the layer's device id; clicking it opens that
        // device's blender window.
        runOnEdt(() -> click(find(layer(2), XCField.class, f -> f.getText().equals("2"))));
        DNSBlender blender = onEdt(() -> frame(DNSBlender.class));
        JLabel alarmText = onEdt(() -> field(blender, "Alarm:"));
        // The expected text comes from the same formatter the window uses, for device 2 with alarm
        // code 5.
        String alarm = BlenderAlarmStatusText.format((short) 2, 5, "No Alarm");
        try {
            runOnEdt(() -> {
                assertEquals("Line Blender 2", blender.getTitle());
                assertEquals("Line A core layer", field(blender, "Description:").getText());
                assertEquals("On Line", field(blender, "State:").getText());
                assertEquals("FILM-58", field(blender, "Recipe:").getText());
                // The first table in the window holds the slots; row 1 is expected to be the color
                // slot.
                JTable slots = find(blender, JTable.class, t -> true);
                assertEquals(List.of("WHITE-MB", "Color", "4.0"),
                        List.of(slots.getValueAt(1, 1), slots.getValueAt(1, 2), slots.getValueAt(1, 3)));
            });
            // The alarm is raised while the window is open, so the label must follow the device
            // live.
            server.command("alarm 2 5");
            waitUntil("the window shows the alarm", () -> alarmText.getText().equals(alarm));

            runOnEdt(blender::doDefaultCloseAction);
            waitUntil("the window is gone", () -> !Arrays.asList(desktop().getAllFrames()).contains(blender));
        } finally {
            // Clears the alarm even if an assertion failed, so later tests see the device without
            // an alarm.
            server.command("alarm 2 0");
        }
        // Waiting for the layer panel to show No Alarm proves the clear reached the client. Only
        // then does the unchanged label show that the closed window stopped updating.
        waitUntil("the layer's alarm clears", () -> label(layer(2), "No Alarm") != null);
        // Closed, it no longer follows the device.
        assertEquals(alarm, onEdt(alarmText::getText));
    }

    @Test
    void screenFollowsLiveActions() throws Exception {
        // Rate, percent and the line record are saved here, so the finally block can restore them.
        long rate = server.getSteadyRate((short) 3);
        int percent = server.getTargetPercent(LINE, (short) 2);
        LineData record = lineData();
        try {
            // 123: an unlocked layer shows its steady rate.
            server.command("rate 3 700000");
            // 700,000 ten-thousandths is shown as 70.0 kg per hour.
            shows(" 70.0 kgs/hr", () -> field(layer(3), "Thruput"));
            // 0: a layer that goes off line is grayed until it is back.
            server.command("state 3 OFF_LINE");
            waitUntil("the layer grays", () -> layer(3).getBackground().equals(Color.GRAY));
            server.command("state 3 ON_LINE");
            // The expected background of an on-line layer is this light blue, not gray.
            waitUntil("the layer is back", () -> layer(3).getBackground().equals(new Color(192, 192, 255)));
            // 99999: the line's target percents.
            server.setPercent(LINE, (short) 2, 300);
            // 300 tenths is shown as 30.0.
            shows("30.0", () -> field(layer(2), "Target %"));
            // 7: layer offsets switched off and on.
            setup(50, false);
            waitUntil("the offsets hide", () -> label(layer(1), "MGF Offset") == null);
            setup(50, true);
            waitUntil("the offsets show", () -> label(layer(1), "MGF Offset") != null);
            // 3: the selected line's record loses layer 3.
            LineData two = lineData();
            // After this record is written, the screen is expected to list only layers 1 and 2.
            two.setId((short) 0, 2);
            writeLine(two);
            runOnEdt(() -> assertEquals(List.of("1", "2"), layerIds()));
        } finally {
            server.command("rate 3 " + rate);
            server.setPercent(LINE, (short) 2, percent);
            writeLine(record);
        }
        // Writing the saved record back in the finally block brings layer 3 back onto the screen.
        runOnEdt(() -> assertEquals(List.of("1", "2", "3"), layerIds()));
    }
}
