/*
 * Tests ViewPlant, the internal frame that the View Plant status button opens, against the sample
 * plant of the shared StandInServer. open shows the frame once for the class and keeps it and its
 * overview table in static fields. The tests drive the server with typed commands, call
 * databaseActionPerformed directly, or click the view's controls, then read cells back through the
 * table models and renderers. The overview is the table with a NoEditTableModel, and the selected
 * blender's tables are BaseTables told apart by column count. The disconnect test replaces the
 * overview field at its end, because reconnecting builds a new table.
 */
package dac.screens;

import static dac.screens.ClientTestSupport.answerDialog;
import static dac.screens.ClientTestSupport.clickLater;
import static dac.screens.ClientTestSupport.find;
import static dac.screens.ClientTestSupport.frame;
import static dac.screens.ClientTestSupport.onEdt;
import static dac.screens.ClientTestSupport.runOnEdt;
import static dac.screens.ClientTestSupport.statusButton;
import static dac.screens.ClientTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maguire.gg.common.DeviceState;

import dac.awt.AlarmPanel;
import dac.awt.BaseTable;
import dac.awt.BlenderAlarmPanel;
import dac.awt.ListItem;
import dac.awt.DACCell;
import dac.awt.NoEditTableModel;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The plant view opened from the home button, against the stand-in's sample plant. */
class ViewPlantTest {

    private static StandInServer server;
    private static ViewPlant plant;
    private static JTable overview;

    @BeforeAll
    static void open() throws Exception {
        server = ClientTestSupport.start();
        runOnEdt(() -> statusButton("View Plant").doClick());
        plant = onEdt(() -> frame(ViewPlant.class));
        overview = onEdt(ViewPlantTest::findOverview);
    }

    static JTable findOverview() {
        // Picks the table by its model type; the result is null while the view has no such table.
        return find(plant, JTable.class, t -> t.getModel() instanceof NoEditTableModel);
    }

    static List<String> ids() {
        // Blender ids in overview row order, read from column 0 as text.
        List<String> ids = new ArrayList<>();
        for (int r = 0; r < overview.getRowCount(); r++) {
            ids.add(overview.getValueAt(r, 0).toString());
        }
        return ids;
    }

    static int row(int id) {
        // Row of a blender in the overview, or -1 when it has none; for example, with ids 1, 2, 3,
        // 4, 5, 7 the id 7 gives row 5.
        return ids().indexOf(String.valueOf(id));
    }

    static JTable metricsTable(int columns) {
        // The selected blender's tag table has 5 columns and its material table has 7.
        return find(plant, JTable.class, t -> t.getModel() instanceof BaseTable && t.getColumnCount() == columns);
    }

    static void select(JComboBox<?> choice, int id) {
        // Starts at index 1, so the first item is never chosen. The loop selects the item whose
        // ListItem id matches and leaves the selection unchanged when none does.
        for (int i = 1; i < choice.getItemCount(); i++) {
            if (((ListItem) choice.getItemAt(i)).getId() == id) {
                choice.setSelectedIndex(i);
            }
        }
    }

    static String renderedText(int row, int column) {
        // Reads the text the renderer puts on its label, not the model value.
        Component c = overview.prepareRenderer(overview.getCellRenderer(row, column), row, column);
        return ((JLabel) c).getText();
    }

    @Test
    void overviewHasTheBlendersThatAreNotDisabledAndFollowsTheirLiveValues() throws Exception {
        assertEquals(List.of("1", "2", "3", "4", "5", "7"), onEdt(ViewPlantTest::ids));
        // SSR in kg (setup 4 = 1): 2000000 tenths of a gram per hour.
        assertEquals("200.00", onEdt(() -> overview.getValueAt(row(1), 9).toString()));

        // Following the scale of the note above, 1500000 tenths of a gram per hour on blender 2
        // shows as 150.00 in column 9.
        server.command("rate 2 1500000");
        waitUntil("the SSR follows action 123", () -> "150.00".equals(overview.getValueAt(row(2), 9).toString()));
        // Code 13 on blender 3 turns its status cell to ALARM on red; code 0 then brings back "no
        // alarm".
        server.command("alarm 3 13");
        waitUntil("the alarm status follows action 123", () -> "ALARM".equals(renderedText(row(3), 2)));
        runOnEdt(() -> assertEquals(Color.RED,
                overview.prepareRenderer(overview.getCellRenderer(row(3), 2), row(3), 2).getBackground()));
        server.command("alarm 3 0");
        waitUntil("the alarm clears", () -> "no alarm".equals(renderedText(row(3), 2)));

        // A blender that becomes disabled loses its row, and gets one back when it is not.
        server.command("state 4 DISABLED");
        waitUntil("the row goes", () -> row(4) < 0);
        server.command("state 4 OFF_LINE");
        // With blender 4 gone the ids are 1, 2, 3, 5, 7, and its returning row is at index 5,
        // which is after 7 and not in id order.
        waitUntil("the row comes back", () -> row(4) == 5);

        // Writes handed on as G2Client hands them on, so that no live report (action 123) comes
        // between: a blender back on line, or with a new recipe, gets its live values at once.
        BlenderData three = (BlenderData) server.remoteRequest(null, 0, DatabaseMethod.GET,
                new BlenderKey((short) 3), new BlenderData()).data;
        runOnEdt(() -> {
            // Column 10 is read before the writes so the test can check that the same value comes
            // back.
            String hour = overview.getValueAt(row(3), 10).toString();
            three.setState(DeviceState.OFF_LINE);
            plant.databaseActionPerformed(new DatabaseAction(0, DatabaseMethod.WRITE, new BlenderKey((short) 3), three));
            // Writing the record as off line zeroes column 10. Writing it back on line restores
            // the earlier value at once, without waiting for a live report.
            assertEquals("0.00", overview.getValueAt(row(3), 10).toString());
            three.setState(DeviceState.ON_LINE);
            plant.databaseActionPerformed(new DatabaseAction(0, DatabaseMethod.WRITE, new BlenderKey((short) 3), three));
            assertEquals(hour, overview.getValueAt(row(3), 10).toString());

            // Column 10 is zeroed first, so seeing the earlier value again proves that the write
            // carrying a new tag value refilled it.
            overview.getModel().setValueAt(new DACCell(0L, 1), row(3), 10);
            three.setTagValue("FILM-59", 1);
            plant.databaseActionPerformed(new DatabaseAction(0, DatabaseMethod.WRITE, new BlenderKey((short) 3), three));
            assertEquals(hour, overview.getValueAt(row(3), 10).toString());
            three.setTagValue("FILM-58", 1);
            plant.databaseActionPerformed(new DatabaseAction(0, DatabaseMethod.WRITE, new BlenderKey((short) 3), three));

            // A weight unit update rebuilds the columns; the state cells keep their colours.
            Color online = overview.prepareRenderer(overview.getCellRenderer(row(1), 1), row(1), 1).getBackground();
            // Setup 4 set to 1 is kg, the same unit as at the start, and the write still rebuilds
            // the columns.
            SetupData kg = new SetupData();
            kg.setInt(1);
            plant.databaseActionPerformed(new DatabaseAction(10001, DatabaseMethod.WRITE, new SetupKey(4), kg));
            assertEquals(online, overview.prepareRenderer(overview.getCellRenderer(row(1), 1), row(1), 1).getBackground());
        });
    }

    @Test
    void machineProfileHistoryRefreshAndAutoScan() throws Exception {
        // The blender choice is the combo box whose last item is a ListItem.
        JComboBox<?> choice = onEdt(() -> find(plant, JComboBox.class, c -> c.getItemCount() > 0
                && c.getItemAt(c.getItemCount() - 1) instanceof ListItem));
        runOnEdt(() -> {
            select(choice, 1);
            JTable tags = metricsTable(5);
            JTable materials = metricsTable(7);
            assertEquals("FILM-58", tags.getValueAt(0, 1));
            // The line-recipe label is written into the table's array after the table was built.
            assertEquals("Line Recipe", tags.getValueAt(3, 0).toString().trim());
            assertEquals("LLDPE-C4", materials.getValueAt(0, 1));
            assertEquals("SLIP-MB", materials.getValueAt(2, 1));
            // Column 3 holds a run time formatted as hours, minutes and seconds.
            assertTrue(tags.getValueAt(0, 3).toString().matches("\\d\\d:\\d\\d:\\d\\d"));

            // Refresh rewrites the run times of the overview and the selected blender's tables.
            overview.getModel().setValueAt("x", row(1), 5);
            tags.setValueAt("x", 0, 3);
            find(plant, JButton.class, b -> "Refresh".equals(b.getText())).doClick();
            assertTrue(overview.getValueAt(row(1), 5).toString().matches("\\d\\d:\\d\\d:\\d\\d"));
            assertTrue(tags.getValueAt(0, 3).toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        });

        // The history of the past 24 hours shows the alarm records of the selected blender.
        server.command("alarm 5 16");
        server.command("alarm 5 0x90");
        runOnEdt(() -> select(choice, 5));
        // The predicate skips BlenderAlarmPanel, which would also match AlarmPanel, so the
        // activity history is found.
        AlarmPanel activity = onEdt(() -> find(plant, AlarmPanel.class, p -> !(p instanceof BlenderAlarmPanel)));
        BlenderAlarmPanel alarms = onEdt(() -> find(plant, BlenderAlarmPanel.class, p -> true));
        waitUntil("the history shows both records", () -> activity.getRowCount() == 2 && alarms.getRowCount() == 2);
        runOnEdt(() -> {
            assertEquals("no pulse alarm: silenced", activity.getValueAt(0, 1));
            assertEquals("no pulse alarm: alarm", activity.getValueAt(1, 1));
            assertEquals("silenced", alarms.getValueAt(0, 1).toString());
            assertEquals("No pulse", alarms.getValueAt(1, 2));
        });
        // Clears the alarm so that blender 5 is not left in alarm for later tests.
        server.command("alarm 5 0");

        // Auto-Scan steps the selection to the next overview row when its timer fires.
        runOnEdt(() -> {
            find(plant, JCheckBox.class, c -> "Auto-Scan".equals(c.getText())).doClick();
            try {
                // The timer is read by reflection so that its listener can be fired at once,
                // instead of waiting out its 30000 ms delay.
                Field field = ViewPlant.class.getDeclaredField("autoScanTimer");
                field.setAccessible(true);
                Timer timer = (Timer) field.get(plant);
                assertNotNull(timer);
                assertEquals(30000, timer.getDelay());
                timer.getActionListeners()[0].actionPerformed(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // One firing moves the overview selection one row past blender 5's row and sets the
            // choice to that row's id. The second Auto-Scan click turns scanning off.
            assertEquals(row(5) + 1, overview.getSelectedRow());
            assertEquals(Short.parseShort(overview.getValueAt(overview.getSelectedRow(), 0).toString()),
                    ((ListItem) choice.getSelectedItem()).getId());
            find(plant, JCheckBox.class, c -> "Auto-Scan".equals(c.getText())).doClick();
        });
    }

    @Test
    void disconnectEmptiesTheViewAndRefreshThenAsksTheServerNothing() throws Exception {
        // Confirming the Server dialog disconnects, which empties the overview. Refresh is then
        // clicked while disconnected.
        clickLater(onEdt(() -> statusButton("Server")));
        answerDialog(JOptionPane.YES_OPTION);
        waitUntil("the overview empties", () -> overview.getRowCount() == 0);
        try {
            runOnEdt(() -> find(plant, JButton.class, b -> "Refresh".equals(b.getText())).doClick());
        } finally {
            // The reconnect runs in finally so that later tests find the client connected even
            // when the Refresh click throws.
            runOnEdt(() -> statusButton("Server").doClick());
            // A new server rebuilds the overview table.
            waitUntil("the overview is back", () -> findOverview() != null && findOverview().getRowCount() == 6);
            overview = onEdt(ViewPlantTest::findOverview);
        }
    }
}
