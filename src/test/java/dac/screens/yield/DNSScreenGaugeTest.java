/*
 * Tests the yield screen of line A with gauge control, which setup option 46 switches on before
 * each test. It uses YieldScreens helpers to find labels, fields and editors, to type on the
 * keypad, and to read and write line records on the server. Values go in by clicking a field and
 * typing on the keypad, and each is checked both on screen and at the server. Each test saves the
 * server values it changes and puts them back in a finally block. After each test, restore runs,
 * options 46 and 52 are switched off, and the wait for the Calculated Yield label to go keeps the
 * next test from starting with a calculator shown.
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
import static dac.screens.yield.YieldScreens.calculator;
import static dac.screens.yield.YieldScreens.editor;
import static dac.screens.yield.YieldScreens.failing;
import static dac.screens.yield.YieldScreens.field;
import static dac.screens.yield.YieldScreens.keypad;
import static dac.screens.yield.YieldScreens.label;
import static dac.screens.yield.YieldScreens.layer;
import static dac.screens.yield.YieldScreens.lineData;
import static dac.screens.yield.YieldScreens.linePanel;
import static dac.screens.yield.YieldScreens.lock;
import static dac.screens.yield.YieldScreens.messageBox;
import static dac.screens.yield.YieldScreens.screen;
import static dac.screens.yield.YieldScreens.select;
import static dac.screens.yield.YieldScreens.server;
import static dac.screens.yield.YieldScreens.setup;
import static dac.screens.yield.YieldScreens.shows;
import static dac.screens.yield.YieldScreens.target;
import static dac.screens.yield.YieldScreens.writeLine;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.data.LineData;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The yield screen under gauge control (setup option 46, switched on at the stand-in for each
 * test): the SG of the layers and of the line, and the gauge and sheet values of line A.
 */
class DNSScreenGaugeTest {

    @BeforeEach
    void openLineAUnderGaugeControl() throws Exception {
        YieldScreens.openLineA();
        setup(46, true);
        // The setup change reaches the screen asynchronously, so the test waits for both the layer
        // SG label and the calculator before starting.
        waitUntil("gauge control shows the layer SGs", () -> label(layer(1), "Specific Gravity") != null
                && label(screen, "Calculated Yield") != null);
    }

    @AfterEach
    void switchGaugeAndSheetControlOff() throws Exception {
        YieldScreens.restore();
        setup(46, false);
        setup(52, false);
        waitUntil("the calculators hide", () -> label(screen, "Calculated Yield") == null);
    }

    @Test
    void calculatedLayerSGIsSetThroughTheMaterialEditor() throws Exception {
        // Layer 2's material SGs are saved first, so the finally block can put them back at the
        // server.
        int[] sgs = server.getSpecGravs(LINE, (short) 2);
        try {
            // Chosen under gauge control, the line SG is the layers' SGs weighted by volume.
            select(LINE);
            runOnEdt(() -> {
                double line = Double.parseDouble(field(calculator(), "Specific Gravity").getText());
                // min starts at 9 and max at 0 so that the first layer's SG replaces both. A
                // volume-weighted mean of differing SGs must lie strictly between the smallest and
                // the largest.
                double min = 9;
                double max = 0;
                for (short id : LAYERS) {
                    double sg = Double.parseDouble(field(layer(id), "Specific Gravity").getText());
                    min = Math.min(min, sg);
                    max = Math.max(max, sg);
                }
                assertTrue(line > min && line < max, line + " between " + min + " and " + max);
            });
            // Clicking a calculated layer SG opens a MaterialSGEditor that lists the layer's
            // materials.
            runOnEdt(() -> click(field(layer(2), "Specific Gravity")));
            MaterialSGEditor editor = editor(MaterialSGEditor.class);
            JTable materials = onEdt(() -> find(editor, JTable.class, t -> true));
            assertEquals("WHITE-MB", onEdt(() -> materials.getValueAt(1, 0)));
            runOnEdt(() -> {
                Rectangle cell = materials.getCellRect(1, 1, true);
                // Clicks just inside the SG cell of the second material row, which opens the
                // keypad.
                click(materials, cell.x + 2, cell.y + 2);
            });
            keypad("2.01");
            String blend = onEdt(() -> {
                // The entry shows to three decimals. The last row holds the layer's blend SG,
                // which the layer field must show once Apply closes the editor.
                assertEquals("2.010", materials.getValueAt(1, 1));
                return materials.getValueAt(materials.getRowCount() - 1, 1).toString();
            });
            runOnEdt(() -> button(editor, "Apply").doClick(0));
            // Only the second material changes at the server: 2.01 is stored as 2010.
            int[] stored = sgs.clone();
            stored[1] = 2010;
            assertArrayEquals(stored, server.getSpecGravs(LINE, (short) 2));
            runOnEdt(() -> assertFalse(editor.isShowing()));
            shows(blend, () -> field(layer(2), "Specific Gravity"));
        } finally {
            server.setSpecGravs(LINE, (short) 2, sgs);
        }
    }

    @Test
    void enteredLayerSGGoesToTheLineAndTheLineSGIsEnteredWhenNoLayerHasOne() throws Exception {
        LineData record = lineData();
        // Indexed by layer id, so every id in LAYERS must be below 4.
        int[] sgs = new int[4];
        for (short id : LAYERS) {
            sgs[id] = server.getLayerSG(LINE, id);
        }
        try {
            // A line SG other than 0 means the layer SGs are entered, not calculated.
            LineData entered = lineData();
            entered.setSpecificGravity(930);
            writeLine(entered);
            runOnEdt(() -> click(field(layer(1), "Specific Gravity")));
            keypad("1.013");
            shows("1.013", () -> field(layer(1), "Specific Gravity"));
            // The SG typed as 1.013 reaches the server as 1013.
            assertEquals(1013, server.getLayerSG(LINE, (short) 1));

            // Zeroing every layer's SG at the server leaves the line SG as the value to enter.
            for (short id : LAYERS) {
                server.setLayerSG(LINE, id, 0);
            }
            waitUntil("no layer has an SG", () -> field(layer(3), "Specific Gravity").getText().equals("0.000")
                    && field(layer(1), "Specific Gravity").getText().equals("0.000"));
            runOnEdt(() -> click(field(calculator(), "Specific Gravity")));
            keypad("0.925");
            // The line SG stays on the screen, where the gauge calculation takes it.
            double width = server.getLineGaugeWidth(LINE) * (record.getWidthType() == 1 ? 2f : 1f);
            String yield = String.format(Locale.ENGLISH, "%.2f", width * server.getLineTargetGauge(LINE) * 0.925 / 1000);
            runOnEdt(() -> {
                assertEquals("0.925", field(calculator(), "Specific Gravity").getText());
                assertEquals(yield, field(calculator(), "Calculated Yield").getText());
            });
        } finally {
            // Puts back every layer SG and the line record, whether or not the assertions passed.
            for (short id : LAYERS) {
                server.setLayerSG(LINE, id, sgs[id]);
            }
            writeLine(record);
        }
    }

    @Test
    void layerSGEnteredAsTheLineLocksSetsTheLayerThroughputFromTheEnabledOthers() throws Exception {
        LineData record = lineData();
        int sg = server.getLayerSG(LINE, (short) 1);
        try {
            LineData entered = lineData();
            entered.setSpecificGravity(930);
            writeLine(entered);
            // Disabling blender 3 greys layer 3, so only layers 1 and 2 count as enabled for the
            // throughput.
            server.command("state 3 DISABLED");
            waitUntil("layer 3 is disabled", () -> layer(3).getBackground().equals(Color.GRAY));
            runOnEdt(() -> click(field(layer(1), "Specific Gravity")));
            // The line locks while the keypad is open.
            for (short id : LAYERS) {
                // Each layer is locked at the server. White Voltage fields on layers 1 and 2 show
                // that the lock has reached the screen.
                server.lineLockDevice(null, LINE, id, "");
            }
            waitUntil("layers 1 and 2 show the lock", () -> field(layer(1), "Voltage").getBackground().equals(Color.WHITE)
                    && field(layer(2), "Voltage").getBackground().equals(Color.WHITE));
            // Throughput before the entry; the entry must change it to a positive value.
            long before = server.remoteGetThruput((short) 1).thruput;
            keypad("1.013");
            waitUntil("layer 1 gets a new throughput", () -> server.remoteGetThruput((short) 1).thruput != before
                    && server.remoteGetThruput((short) 1).thruput > 0);
        } finally {
            server.command("state 3 ON_LINE");
            server.setLayerSG(LINE, (short) 1, sg);
            writeLine(record);
        }
    }

    @Test
    void aSpeedOrTotalOfALockedLineWhoseDownstreamRateFailsShowsAnError() throws Exception {
        // Inside failing for "setDownStreamRate", a line speed entry and a total throughput entry
        // on the locked line, each confirmed with YES, must both show the same error. The server's
        // target speed must be unchanged afterwards.
        lock(true);
        int speed = server.getTargetLineSpeed(LINE);
        failing("setDownStreamRate", () -> {
            runOnEdt(() -> click(target(linePanel(), "Line Speed")));
            keypad("120");
            answerDialog(JOptionPane.YES_OPTION);
            assertEquals("Failed to send new line speed.", messageBox());
            runOnEdt(() -> click(field(screen, "Total Throughput")));
            keypad("400");
            answerDialog(JOptionPane.YES_OPTION);
            assertEquals("Failed to send new line speed.", messageBox());
        });
        assertEquals(speed, server.getTargetLineSpeed(LINE));
    }

    @Test
    void gaugeAndSheetValuesGoToTheLine() throws Exception {
        // Width and gauge typed on the calculator show formatted, for example 1,250 with a
        // grouping comma, and reach the server as floats.
        runOnEdt(() -> click(field(calculator(), "Width")));
        keypad("1250");
        runOnEdt(() -> click(field(calculator(), "Gauge")));
        keypad("28.5");
        shows("1,250", () -> field(calculator(), "Width"));
        shows("28.5", () -> field(calculator(), "Gauge"));
        assertEquals(1250f, server.getLineGaugeWidth(LINE));
        assertEquals(28.5f, server.getLineTargetGauge(LINE));
        // Sheet control shows its own calculator once gauge control is off.
        setup(46, false);
        // Sheet control, option 52, is switched on only after gauge control is off. Its calculator
        // adds a Weight field.
        setup(52, true);
        waitUntil("the sheet calculator shows", () -> label(screen, "Weight") != null);
        runOnEdt(() -> click(field(calculator(), "Width")));
        keypad("1100");
        runOnEdt(() -> click(field(calculator(), "Weight")));
        keypad("62.5");
        shows("1,100", () -> field(calculator(), "Width"));
        shows("62.5", () -> field(calculator(), "Weight"));
        // grams per metre: 62.5 g/m2 over 1.1 m
        shows("68.75", () -> field(calculator(), "Calculated Yield"));
        assertEquals(1100f, server.getLineSheetWidth(LINE));
        assertEquals(62.5f, server.getLineSheetWeight(LINE));
    }
}
