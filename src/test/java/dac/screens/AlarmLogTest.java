/*
 * Checks that alarms typed as commands to the shared StandInServer reach two client logs: the
 * blender alarm panel opened by the Blender status button, and the activity log opened by the
 * ActivityLog button. The server and client start once for the class through
 * ClientTestSupport.start. Each test first counts the log's rows, then types a command and waits
 * on the event dispatch thread until the count grows, so rows left by earlier tests do not matter.
 * Each test clicks its button again at the end, which hides the log frame.
 */
package dac.screens;

import static dac.screens.ClientTestSupport.find;
import static dac.screens.ClientTestSupport.onEdt;
import static dac.screens.ClientTestSupport.runOnEdt;
import static dac.screens.ClientTestSupport.statusButton;
import static dac.screens.ClientTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.awt.AlarmPanel;
import dac.awt.BlenderAlarmPanel;
import dac.data.ActivityData;
import dac.data.ActivityKey;

import java.awt.Color;

import javax.swing.JInternalFrame;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The blender alarm log and the activity log, fed by alarms typed on the stand-in. */
class AlarmLogTest {

    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = ClientTestSupport.start();
    }

    /** The showing frame whose content pane is of the type. */
    static <T extends AlarmPanel> T log(Class<T> type) {
        // Compares the content pane's class exactly, so asking for AlarmPanel never returns a
        // BlenderAlarmPanel; the result is null when no matching frame is visible.
        for (JInternalFrame f : ClientTestSupport.desktop().getAllFrames()) {
            if (f.isVisible() && f.getContentPane().getClass() == type) {
                return type.cast(f.getContentPane());
            }
        }
        return null;
    }

    static String alarmIcon() {
        return G2ClientTest.iconName(statusButton("Blender"));
    }

    static Color lastRowColour(BlenderAlarmPanel panel) {
        // Colour the renderer gives the first cell of the last row, which is the row the latest
        // command added.
        JTable t = find(panel, JTable.class, x -> true);
        int row = t.getRowCount() - 1;
        return t.prepareRenderer(t.getCellRenderer(row, 0), row, 0).getBackground();
    }

    @Test
    void typedAlarmReachesTheAlarmLogColouredByState() throws Exception {
        runOnEdt(() -> statusButton("Blender").doClick());
        BlenderAlarmPanel panel = onEdt(() -> log(BlenderAlarmPanel.class));
        int rows = onEdt(panel::getRowCount);

        // Raises code 5 on blender 2; column 1 holds the blender, column 2 the code and column 4
        // the state.
        server.command("alarm 2 5");
        waitUntil("the alarm is logged", () -> panel.getRowCount() == rows + 1);
        runOnEdt(() -> {
            assertEquals(2, panel.getValueAt(rows, 1));
            assertEquals(5, panel.getValueAt(rows, 2));
            assertEquals("alarm", panel.getValueAt(rows, 4).toString());
            assertEquals(Color.RED, lastRowColour(panel));
            assertTrue(alarmIcon().endsWith("machine-alarm-on-76x76.png"));
        });

        // 0x85 is code 5 with the 0x80 silenced bit, so the same alarm is logged again as silenced
        // and the status icon switches to its off image.
        server.command("alarm 2 0x85");
        waitUntil("the silence is logged", () -> panel.getRowCount() == rows + 2);
        runOnEdt(() -> {
            assertEquals("silenced", panel.getValueAt(rows + 1, 4).toString());
            assertEquals(Color.YELLOW, lastRowColour(panel));
            assertTrue(alarmIcon().endsWith("machine-alarm-off-76x76.png"));
        });

        // Code 0 clears the alarm: the new row is green, and the second Blender click hides the
        // panel.
        server.command("alarm 2 0");
        waitUntil("the fix is logged", () -> panel.getRowCount() == rows + 3);
        runOnEdt(() -> {
            assertEquals("alarm condition fixed", panel.getValueAt(rows + 2, 4).toString());
            assertEquals(Color.GREEN, lastRowColour(panel));
            statusButton("Blender").doClick();
            assertFalse(panel.isShowing());
        });
    }

    @Test
    void activityLogListsTheRecordsAsTheyArrive() throws Exception {
        runOnEdt(() -> statusButton("ActivityLog").doClick());
        AlarmPanel panel = onEdt(() -> log(AlarmPanel.class));
        int rows = onEdt(panel::getRowCount);

        // A raise and a clear for blender 7 add two activity rows, each joining the component text
        // with the alarm state.
        server.command("alarm 7 1");
        server.command("alarm 7 0");
        waitUntil("both records are logged", () -> panel.getRowCount() == rows + 2);
        runOnEdt(() -> {
            assertEquals(7, panel.getValueAt(rows, 1));
            assertEquals("component 1 out of material: alarm", panel.getValueAt(rows, 2));
            assertEquals("component 1 out of material: alarm condition fixed", panel.getValueAt(rows + 1, 2));

            // A record that is not an alarm gives its attribute and new value.
            ActivityData data = new ActivityData();
            // formatActivityMessage gets an empty ActivityKey, so only the data's attribute and
            // new value shape the text.
            data.setAttribute((short) 3);
            data.setNewValue(42);
            assertEquals("Attribute 3: 42", G2Client.get().getStatusBar().getActivityAlarm()
                    .formatActivityMessage(new ActivityKey(), data));
            statusButton("ActivityLog").doClick();
            assertFalse(panel.isShowing());
        });
    }
}
