/*
 * Exercises the client window that ClientTestSupport.start opens once through G2Client.main. It
 * covers the toolbar's placement and visible buttons, the Server button's disconnect and
 * reconnect, the on-screen keyboard message, and a row of the event monitor. connected is the
 * shared check: the Blender button is enabled and the Server button shows the connected icon. A
 * button that opens a modal dialog is clicked through clickLater and answered through
 * answerDialog, because clicking it inside runOnEdt would block the test on the dialog.
 */
package dac.screens;

import static dac.screens.ClientTestSupport.answerDialog;
import static dac.screens.ClientTestSupport.clickLater;
import static dac.screens.ClientTestSupport.desktop;
import static dac.screens.ClientTestSupport.find;
import static dac.screens.ClientTestSupport.onEdt;
import static dac.screens.ClientTestSupport.runOnEdt;
import static dac.screens.ClientTestSupport.statusButton;
import static dac.screens.ClientTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.ResponseKey;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The client as G2Client.main starts it against the stand-in: window, server button, menu. */
class G2ClientTest {

    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = ClientTestSupport.start();
    }

    static boolean connected() {
        return statusButton("Blender").isEnabled()
                && iconName(statusButton("Server")).endsWith("gateway-connected-76x76.png");
    }

    static String iconName(AbstractButton button) {
        // An ImageIcon loaded from a URL carries that URL as its description, so callers compare
        // only the file name at its end. The cast requires the button's icon to be an ImageIcon.
        return ((ImageIcon) button.getIcon()).getDescription();
    }

    @Test
    void startsConnectedWithTheToolbarAtTheRightEdge() throws Exception {
        runOnEdt(() -> {
            // The toolbar's window is the client frame. Its content pane uses BorderLayout, and
            // the toolbar must sit in EAST.
            Container pane = ((JFrame) SwingUtilities.getWindowAncestor(
                    G2Client.get().getStatusBar().getToolBar())).getContentPane();
            assertEquals(BorderLayout.EAST, ((BorderLayout) pane.getLayout())
                    .getConstraints(G2Client.get().getStatusBar().getToolBar()));
            assertTrue(connected());
            // Buttons of screens that this program does not have are hidden.
            assertFalse(statusButton("Machine Edit").isVisible());
            assertFalse(statusButton("Examine A Machine").isVisible());
            assertTrue(statusButton("View Plant").isVisible());
        });
    }

    @Test
    void serverButtonDisconnectsAfterAConfirmAndConnectsAgain() throws Exception {
        StatusBar bar = onEdt(() -> G2Client.get().getStatusBar());
        // The Server button asks for confirmation first; answering NO leaves the connection as it
        // was.
        clickLater(onEdt(() -> statusButton("Server")));
        answerDialog(JOptionPane.NO_OPTION);
        runOnEdt(() -> assertTrue(connected()));

        clickLater(onEdt(() -> statusButton("Server")));
        answerDialog(JOptionPane.YES_OPTION);
        // The status bar changes only after the YES answer has been handled, so the test polls
        // instead of checking at once.
        waitUntil("the status bar shows the disconnect", () -> !connected());
        runOnEdt(() -> {
            assertTrue(iconName(statusButton("Server")).endsWith("gateway-disconnected-76x76.png"));
            assertFalse(statusButton("Yield Screen").isVisible());
            // The status bar tore its logs down, so the activity log button has nothing to show.
            statusButton("ActivityLog").doClick();
            assertNull(bar.getActivityAlarm());
        });

        // While disconnected, a click connects again without a dialog, so it can run directly on
        // the event dispatch thread.
        runOnEdt(() -> statusButton("Server").doClick());
        waitUntil("connected again", G2ClientTest::connected);
        runOnEdt(() -> {
            // The same status bar gets its logs back with the server.
            assertSame(bar, G2Client.get().getStatusBar());
            assertTrue(statusButton("Yield Screen").isVisible());
            statusButton("ActivityLog").doClick();
            assertTrue(find(desktop(), JInternalFrame.class, f -> "Activity Log".equals(f.getTitle())).isShowing());
            statusButton("ActivityLog").doClick();
        });
    }

    @Test
    void onScreenKeyboardButtonShowsItsMessage() throws Exception {
        clickLater(onEdt(() -> statusButton("On Screen Keyboard")));
        assertEquals("Currently There is No Supported On Screen Keyboard for your Operating System",
                answerDialog(JOptionPane.OK_OPTION));
    }

    @Test
    void eventMonitorRowFinishesWhenTheServerAnswers() throws Exception {
        // The icon is loaded from the test classpath; later the same label object must come back
        // from the renderer.
        JLabel icon = new JLabel(new ImageIcon(getClass().getResource("/icons/thruput.GIF")));
        // Walks every item of every menu in the frame's menu bar and returns the first item whose
        // action command is StatusBar.EVENTLOG, or null if none matches.
        JMenuItem item = onEdt(() -> {
            JMenuBar bar = ((JFrame) SwingUtilities.getWindowAncestor(G2Client.get().getStatusBar().getToolBar()))
                    .getJMenuBar();
            for (int m = 0; m < bar.getMenuCount(); m++) {
                for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
                    if (StatusBar.EVENTLOG.equals(bar.getMenu(m).getItem(i).getActionCommand())) {
                        return bar.getMenu(m).getItem(i);
                    }
                }
            }
            return null;
        });
        EventMonitor monitor = onEdt(() -> {
            // The click shows the monitor. The row added with key "monitor-test" and code 6 starts
            // as pending, with an empty first column.
            item.doClick();
            EventMonitor m = G2Client.get().getEventMonitor();
            m.addRow(new KeyCell(new ResponseKey("monitor-test", 6)), icon, new JLabel("4.30"),
                    new JLabel("2"), new StatusCell());
            return m;
        });
        JTable table = onEdt(() -> find(monitor, JTable.class, t -> true));
        int row = onEdt(() -> {
            assertTrue(monitor.isShowing());
            return table.getRowCount() - 1;
        });
        assertEquals("pending", onEdt(() -> table.getValueAt(row, 4).toString()));
        assertEquals("", onEdt(() -> table.getValueAt(row, 0).toString()));

        // sendParameter with the row's key "monitor-test" is the server answer that moves the row
        // to done and fills its first column.
        server.sendParameter(null, (short) 2, "XCV", 430, "monitor-test");
        waitUntil("the row finishes", () -> "done".equals(table.getValueAt(row, 4).toString()));
        runOnEdt(() -> {
            assertFalse(table.getValueAt(row, 0).toString().isEmpty());
            // The icon label renders as itself.
            assertSame(icon, table.prepareRenderer(table.getCellRenderer(row, 1), row, 1));
            // A second click on the same menu item hides the monitor again.
            item.doClick();
            assertFalse(monitor.isShowing());
        });
    }
}
