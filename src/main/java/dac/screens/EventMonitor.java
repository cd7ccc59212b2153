package dac.screens;

import dac.awt.AlarmPanel;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.DatabaseAction;
import dac.data.ResponseKey;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Lists the commands that the screens send, one row each, and finishes a row when the server
 * answers its event id: the answer is action ResponseKey.RESPONSE with the row's ResponseKey and
 * a Boolean that says whether the command was done.
 */
public class EventMonitor extends JInternalFrame implements DatabaseListener {

    private static final long serialVersionUID = 1L;

    // Screen id under which the status bar saves the monitor's bounds.
    private static final int SCREEN_ID = 40;
    private static final int KEY_COLUMN = 0;
    private static final int STATUS_COLUMN = 4;

    private final AlarmPanel log;
    private boolean boundsRestored;

    EventMonitor(String title, int width, int height, String[] columnNames, JDesktopPane desktop) {
        super(title, true, true, true, true);
        log = new AlarmPanel(columnNames, new int[] { 160, 120, 120, 80, 100 }) {
            private static final long serialVersionUID = 1L;

            /** The Item and Value cells may be labels holding only an icon; they show themselves. */
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                    boolean focused, int row, int column) {
                if (value instanceof JLabel) {
                    JLabel label = (JLabel) value;
                    label.setOpaque(true);
                    label.setBackground(Color.WHITE);
                    label.setFont(table.getFont());
                    label.setHorizontalAlignment(columnAlignment[column]);
                    return label;
                }
                return super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            }
        };
        for (int i = 1; i < columnNames.length; i++) {
            log.setAlignmentAtCenter(i);
        }
        setContentPane(log);
        setSize(width, height);
        G2Client.get().addDatabaseListener(this);
    }

    /** Appends a row whose status is pending until the server answers the key's event id. */
    public void addRow(KeyCell key, JLabel item, JLabel value, JLabel blender, StatusCell status) {
        log.addRow(new Object[] { key, item, value, blender, status });
    }

    /** Shows or hides the monitor; saved bounds apply at first. */
    void toggle(JDesktopPane desktop) {
        if (!boundsRestored) {
            G2Client.get().restoreScreenBounds(this, SCREEN_ID);
            boundsRestored = true;
        }
        BlenderAlarm.toggle(this, desktop);
    }

    /** At a disconnect the status bar drops this monitor, so it closes itself. */
    @Override
    public void setRemoteServer(ServerConnection server) {
        if (server.server == null && getDesktopPane() != null) {
            getDesktopPane().getDesktopManager().closeFrame(this);
            setVisible(false);
        }
    }

    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        if (action.getDatabaseCode() != ResponseKey.RESPONSE) {
            return;
        }
        ResponseKey key = (ResponseKey) action.getKey();
        for (int row = 0; row < log.getRowCount(); row++) {
            KeyCell keyCell = (KeyCell) log.getValueAt(row, KEY_COLUMN);
            StatusCell status = (StatusCell) log.getValueAt(row, STATUS_COLUMN);
            // The first row still waiting for this key is the one the answer belongs to.
            if (status.isPending() && keyCell.getKey().equals(key)) {
                keyCell.setTimeFinished(new Date());
                status.setDone(Boolean.TRUE.equals(action.getData()));
                log.updateCell(keyCell, row, KEY_COLUMN);
                log.updateCell(status, row, STATUS_COLUMN);
                return;
            }
        }
    }
}
