/*
 * Builds the info rows and a read-only hopper table, then registers with the screen and reads the
 * blender once. Server reads (refresh) and screen actions (databaseActionPerformed) both write
 * into the same labels and into the types and settings arrays, and showSettings turns those arrays
 * into the table's Type and Setting columns. Listening follows the frame: closing unregisters it
 * and marks it stale, and showing it again registers it and reads again if it is stale. A new
 * connection also marks it stale and reads at once only while the frame is visible.
 */
package dac.screens.yield;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.MaterialType;

import dac.G2Prefs;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.ShadowBlender;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.screens.BlenderAlarmStatusText;
import dac.screens.G2Client;
import dac.screens.Screen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.DefaultTableModel;

/**
 * The "Line Blender" window of one device of the yield screen's line: its description, state,
 * recipe, alarm and the code, type and setting of its 12 material slots. It reads the blender from
 * the server and then follows the blender (0) and shadow blender (123) actions that the screen
 * hands on for its id. It listens while it is open and stops when it is closed; the screen may
 * show it again, and it then listens and reads the blender again.
 */
public class DNSBlender extends JInternalFrame implements Screen {

    private static final long serialVersionUID = 1L;

    /**
     * Number of hopper rows; the loops and the array copies in refresh all use it as the slot
     * count.
     */
    private static final int SLOTS = 12;
    /**
     * Indexed by MaterialType ordinal in showSettings, so the names must stay in the enum's
     * declaration order.
     */
    private static final String[] TYPE_NAMES = { "-OFF-", "Regrind", "Natural", "Additive", "Color" };

    private final short id;
    private final DNSScreen screen;
    private ServerConnection connection;
    /**
     * Guards register and unregister so the screen never gets this frame added twice or removed
     * when it was not added.
     */
    private boolean registered;
    /** Actions were missed (closed, hidden or reconnected), so the blender is read again on show. */
    private boolean stale;
    private final JLabel descValue = new JLabel();
    private final JLabel stateValue = new JLabel();
    private final JLabel recipeValue = new JLabel();
    private final JLabel alarmValue = new JLabel();
    /**
     * Per-slot state kept between updates: shadow blender actions replace only the settings, so
     * the types from the last full read are reused. Slots start null and show as OFF.
     */
    private final MaterialType[] types = new MaterialType[SLOTS];
    private final short[] settings = new short[SLOTS];
    private final DefaultTableModel materials;

    public DNSBlender(short deviceId, ServerConnection connection, DNSScreen screen, String title) {
        // The four flags make the frame resizable, closable, maximizable and iconifiable; the
        // title ends with the device id.
        super(title + " " + deviceId, true, true, true, true);
        this.id = deviceId;
        this.screen = screen;
        this.connection = connection;

        // The returned colours are used as background (first) and foreground (second) for the info
        // panel and its labels.
        Color[] colors = G2Client.get().getColors(new int[] { 2000074, 2000076 },
                new int[] { SetupData.DNSSCREEN_BG, SetupData.DNSSCREEN_FG });
        JPanel info = new JPanel(new GridBagLayout());
        info.setBackground(colors[0]);
        info.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        addInfoRow(info, "Id", new JLabel(String.valueOf(deviceId)), colors[1]);
        addInfoRow(info, "Description", descValue, colors[1]);
        addInfoRow(info, "State", stateValue, colors[1]);
        addInfoRow(info, "Recipe", recipeValue, colors[1]);
        addInfoRow(info, "Alarm", alarmValue, colors[1]);

        // Starts with SLOTS empty rows; cells cannot be edited, so the table only displays.
        materials = new DefaultTableModel(new Object[] { getMsg("Hopper"), getMsg("Material"), getMsg("Type"),
                getMsg("Setting") }, SLOTS) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (int i = 0; i < SLOTS; i++) {
            // Hopper numbers are one-based and written once; later updates touch only columns 1 to
            // 3.
            materials.setValueAt(String.valueOf(i + 1), i, 0);
        }
        JTable table = new JTable(materials);
        table.setFont(G2Prefs.LABEL_FONT);
        table.setRowHeight(table.getFontMetrics(G2Prefs.LABEL_FONT).getHeight() + 4);

        JPanel content = new JPanel(new BorderLayout());
        content.add(info, BorderLayout.NORTH);
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        setContentPane(content);

        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                // Later, because the screen may be handing its listeners an action right now.
                SwingUtilities.invokeLater(DNSBlender.this::unregister);
            }
        });
        // Fires when the screen shows the frame again after hiding or closing it; register does
        // nothing if already listening.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                register();
                if (stale) {
                    refresh();
                }
            }
        });
        register();
        refresh();
    }

    public short getId() {
        return id;
    }

    /**
     * The old connection's actions may have been missed, so the frame is marked stale. A hidden
     * frame reads on its next show instead of now.
     */
    @Override
    public void setRemoteServer(ServerConnection connection) {
        this.connection = connection;
        stale = true;
        if (isVisible()) {
            refresh();
        }
    }

    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        // Blender actions count only when they are updates and their key holds this id. Shadow
        // actions are matched by the id inside their data.
        if (action.getDatabaseCode() == 0 && action.getMethod().isUpdate()
                && ((BlenderKey) action.getKey()).getId() == id) {
            showBlender((BlenderData) action.getData());
        } else if (action.getDatabaseCode() == 123 && ((ShadowBlender) action.getData()).getId() == id) {
            ShadowBlender blender = (ShadowBlender) action.getData();
            showAlarm(blender.getAlarm());
            // A shadow action carries only alarm and settings, so the types from the last read are
            // kept.
            for (int i = 0; i < SLOTS; i++) {
                settings[i] = blender.getHopperSetting(i);
            }
            showSettings();
        }
    }

    /** Reads the blender, its current slot settings when on line, and its alarm. */
    private void refresh() {
        // Cleared first, so a read that finds no valid connection also leaves the flag cleared.
        stale = false;
        if (connection == null || !connection.isValid()) {
            return;
        }
        try {
            RemoteRecord record = connection.remoteRequest(0, DatabaseMethod.GET, new BlenderKey(id),
                    new BlenderData());
            if (record.result == 0) {
                BlenderData data = (BlenderData) record.data;
                showBlender(data);
                // Live settings are asked for only when the blender is on line; otherwise the
                // settings stored in the blender record stay shown.
                if (data.getState() == DeviceState.ON_LINE) {
                    RemoteGetSettings current = connection.server.remoteGetSettings(id);
                    if (current.result) {
                        // Copies exactly SLOTS entries, so the server's arrays must hold at least
                        // twelve or the copy throws.
                        System.arraycopy(current.types, 0, types, 0, SLOTS);
                        System.arraycopy(current.settings, 0, settings, 0, SLOTS);
                        showSettings();
                    }
                }
            }
            // The alarm is read even when the blender read failed.
            ShadowBlender blender = connection.server.getShadowBlender(connection.clientId, id);
            if (blender != null) {
                showAlarm(blender.getAlarm());
            }
        } catch (RemoteException e) {
            // On a remote failure the labels keep their previous values.
            e.printStackTrace();
        }
    }

    private void showBlender(BlenderData data) {
        descValue.setText(data.getDesc().trim());
        DeviceState state = data.getState();
        stateValue.setText(getMsg(state == DeviceState.ON_LINE ? "On Line"
                : state == DeviceState.DISABLED ? "Disabled" : "Off Line"));
        recipeValue.setText(data.getTagValue(1).trim());
        for (int i = 0; i < SLOTS; i++) {
            // Trimmed, so padded codes and descriptions show without trailing spaces.
            materials.setValueAt(data.getMatCode(i).trim(), i, 1);
            types[i] = data.getMatType(i);
            settings[i] = data.getMatSetting(i);
        }
        showSettings();
    }

    /**
     * Natural settings are whole parts; regrind, additive and colour settings carry one decimal
     * (125 shows 12.5). An OFF slot shows no setting.
     */
    private void showSettings() {
        for (int i = 0; i < SLOTS; i++) {
            // A slot never read (null) is shown as OFF.
            MaterialType type = types[i] == null ? MaterialType.OFF : types[i];
            materials.setValueAt(getMsg(TYPE_NAMES[type.ordinal()]), i, 2);
            String setting = type == MaterialType.OFF ? ""
                    : type == MaterialType.NATURAL ? String.valueOf(settings[i])
                    : String.format(Locale.ENGLISH, "%.1f", settings[i] / 10.0);
            materials.setValueAt(setting, i, 3);
        }
    }

    private void showAlarm(int alarm) {
        alarmValue.setText(BlenderAlarmStatusText.format(id, alarm, getMsg("No Alarm")));
        // Only the low seven bits decide the colour: an alarm of 0x80 alone keeps the normal
        // colour, taken from the state label.
        alarmValue.setForeground((alarm & 0x7f) != 0 ? Color.RED : stateValue.getForeground());
    }

    private void register() {
        if (!registered) {
            screen.addDatabaseListener(this);
            registered = true;
        }
    }

    private void unregister() {
        // Marked stale even when the removal is skipped, so the next show reads the blender again.
        stale = true;
        // removeDatabaseListener also takes the window off the screen's desktop, which a screen
        // that was closed no longer has.
        if (registered && screen.getDesktopPane() != null) {
            screen.removeDatabaseListener(this);
            registered = false;
        }
    }

    private static void addInfoRow(JPanel info, String label, JLabel value, Color foreground) {
        GridBagConstraints c = new GridBagConstraints();
        // Each row adds two labels, so the count halved is the next row: the fifth call, Alarm,
        // lands on row 4.
        c.gridy = info.getComponentCount() / 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 0, 2, 12);
        JLabel name = new JLabel(getMsg(label) + ":");
        name.setFont(G2Prefs.BUTTON_FONT);
        name.setForeground(foreground);
        info.add(name, c);
        // Set only for the value label, so extra width goes to the value column and the names stay
        // packed on the left.
        c.weightx = 1;
        value.setFont(G2Prefs.LABEL_FONT);
        value.setForeground(foreground);
        info.add(value, c);
    }

    private static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }
}
