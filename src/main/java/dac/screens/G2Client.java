package dac.screens;

import com.maguire.gg.client.LineList;
import com.maguire.gg.client.MachineList;

import dac.G2Constants;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.yield.DNSScreen;
import dac.util.Sleeper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The start class and the one application instance. It owns the main window (a desktop with the
 * status bar's toolbar at its right edge), the connection to the server, the client-local setup
 * table 10001 read from the settings file, the saved screen bounds, and the broadcast of the
 * server's database actions to the registered listeners on the event dispatch thread.
 */
public class G2Client {

    private static final String SETTINGS_FILE = "g2client.properties";
    private static final String BOUNDS_FILE = "screens.properties";
    /** Milliseconds between two requests for the server's database actions. */
    private static final int POLL_MS = 200;
    /** Table code of the client-local setup; it never goes to the server. */
    private static final int LOCAL_SETUP = 10001;
    /** Screen ids: the plant view keeps its texts and bounds under 28, the status bar under 36. */
    private static final short PLANT_SCREEN = 28;
    private static final short STATUS_SCREEN = 36;
    private static final short YIELD_SCREEN = 44;
    private static final String YIELD = "dnsScreen";
    private static final String SCREEN_ID = "g2.screenId";

    private static G2Client instance;
    /** Server clock minus local clock, set on each connect. */
    private static volatile long serverTimeOffSet;
    private static final Timer TIMER = new Timer("G2Client timer", true);

    private final Properties settings = new Properties();
    private final Properties screenBounds = new Properties();
    private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The frames opened by performNavAction, by command. A frame is kept when it is closed and
     * shown again by the next command, so each screen registers one listener and one timer.
     */
    private final Map<String, JInternalFrame> screens = new HashMap<>();
    private final JFrame frame;
    private final JDesktopPane desktop = new JDesktopPane();
    private final JMenuItem eventLogItem;
    private StatusBar statusBar;
    private volatile ServerConnection connection = new ServerConnection(null, null);

    /** Builds the main window and connects to the server named in the settings. */
    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> new G2Client().connect());
    }

    private G2Client() {
        // The settings must be readable before the status bar and the screens ask for units and
        // colours, and the instance must be published before the status bar registers itself.
        load(settings, SETTINGS_FILE);
        load(screenBounds, BOUNDS_FILE);
        instance = this;

        frame = new JFrame("G2 Client " + G2Constants.version);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(desktop, BorderLayout.CENTER);

        JMenuBar menuBar = new JMenuBar();
        JMenu viewMenu = new JMenu(getText(STATUS_SCREEN, "View"));
        // No status bar button opens the event monitor; this item sends it the EVENTLOG command.
        eventLogItem = new JMenuItem(getText(STATUS_SCREEN, "Event Monitor"));
        eventLogItem.setActionCommand(StatusBar.EVENTLOG);
        viewMenu.add(eventLogItem);
        menuBar.add(viewMenu);
        frame.setJMenuBar(menuBar);

        installStatusBar();

        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        frame.setSize(1280, 960);
        frame.setVisible(true);
    }

    public static G2Client get() {
        return instance;
    }

    /** No translation table exists, so every text is its key. */
    public static String getText(short screenId, String key) {
        return key;
    }

    /** Calls the sleeper every interval seconds, on the timer's thread. */
    public static void setTimer(Sleeper sleeper, int interval) {
        long ms = interval * 1000L;
        TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                sleeper.alarm();
            }
        }, ms, ms);
    }

    /** The data directory: the system property g2.data, else "data" in the working directory. */
    static String getDataDir() {
        return new File(System.getProperty("g2.data", "data")).getAbsolutePath();
    }

    static long getServerTimeOffSet() {
        return serverTimeOffSet;
    }

    /**
     * Builds the status bar, hides the buttons of the screens that this program does not have, and
     * puts its toolbar at the right edge.
     */
    private void installStatusBar() {
        statusBar = new StatusBar(desktop);
        statusBar.updateNavButtonsVisibility(true, false, true, true, false, false, false, false,
                false, false, true);
        frame.getContentPane().add(statusBar.getToolBar(), BorderLayout.EAST);
        eventLogItem.addActionListener(statusBar);
    }

    void performNavAction(String command) {
        switch (command) {
        case "plant":
            openScreen(command, PLANT_SCREEN, () -> new ViewPlant(getText(PLANT_SCREEN, "View Plant")));
            break;
        case "gateways":
            if (!connection.isValid()) {
                connect();
            } else if (JOptionPane.showConfirmDialog(frame,
                    getText(STATUS_SCREEN, "Disconnect from the server?"),
                    getText(STATUS_SCREEN, "Server"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                disconnect();
            }
            break;
        case YIELD:
            // The yield screen needs a server: it loads its lines when it gets the connection.
            if (connection.isValid()) {
                openScreen(command, YIELD_SCREEN, () -> new DNSScreen(connection, getText(YIELD_SCREEN, "Yield Screen")));
            }
            break;
        default:
            // "wsb", "download2WSB", "blenders", "materials", "wsbRecipes", "muReport" and
            // "view-cbc" have no screen in this program, and their buttons are hidden.
            break;
        }
    }

    /**
     * Opens the command's frame, or brings it to the front when it is showing. A frame that is
     * built or shown again is handed the current connection, which loads its contents.
     */
    private void openScreen(String command, short screenId, Supplier<JInternalFrame> factory) {
        JInternalFrame screen = screens.get(command);
        if (screen == null) {
            screen = factory.get();
            screen.setSize(desktop.getSize());
            restoreScreenBounds(screen, screenId);
            screen.putClientProperty(SCREEN_ID, (int) screenId);
            screen.addInternalFrameListener(new InternalFrameAdapter() {
                @Override
                public void internalFrameClosing(InternalFrameEvent e) {
                    saveScreenBounds(e.getInternalFrame(), screenId);
                }
            });
            screens.put(command, screen);
        } else if (screen.isVisible()) {
            if (screen.isIcon()) {
                desktop.getDesktopManager().deiconifyFrame(screen);
            }
            desktop.getDesktopManager().activateFrame(screen);
            screen.toFront();
            return;
        }
        desktop.add(screen);
        screen.show();
        ((Screen) screen).setRemoteServer(connection);
    }

    /**
     * Connects to the server at the host and port of the settings, loads the client's blender and
     * line lists, hands the connection to the status bar and the screens, and starts polling.
     */
    private void connect() {
        String host = settings.getProperty("server.host", "localhost").trim();
        int port = Integer.parseInt(settings.getProperty("server.port", "1099").trim());
        ServerConnection conn;
        try {
            RemoteServer server = (RemoteServer) LocateRegistry.getRegistry(host, port).lookup("RemoteServer");
            conn = new ServerConnection(server, server.registerClient());
            serverTimeOffSet = server.getServerTime() - System.currentTimeMillis();
            MachineList.get().load(conn);
            LineList.get().load(conn);
        } catch (RemoteException | NotBoundException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(frame,
                    getText(STATUS_SCREEN, "Unable to connect to the server") + " " + host + ":" + port,
                    getText(STATUS_SCREEN, "Server"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        connection = conn;
        setRemoteServer(conn);
        updateYieldButton();
        startPolling(conn);
    }

    /** The yield button shows while the client is connected to a server that has a line. */
    private void updateYieldButton() {
        statusBar.updateYieldButtonVisibility(connection.isValid() && LineList.get().getSize() > 0);
    }

    /** Hands everyone a connection with no server, which clears the screens and the status bar. */
    private void disconnect() {
        ServerConnection none = new ServerConnection(null, null);
        connection = none;
        MachineList.get().clear();
        LineList.get().clear();
        setRemoteServer(none);
        updateYieldButton();
        // The yield screen keeps the event monitor it was built with, which the status bar has
        // just dropped, so the next connection builds a new screen.
        JInternalFrame yield = screens.remove(YIELD);
        if (yield != null) {
            removeDatabaseListener((Screen) yield);
            yield.dispose();
        }
    }

    /** The status bar passes the connection on to its children; each screen gets it directly. */
    private void setRemoteServer(ServerConnection conn) {
        statusBar.setRemoteServer(conn);
        for (JInternalFrame screen : screens.values()) {
            ((Screen) screen).setRemoteServer(conn);
        }
    }

    /** Polls the server for its actions until the connection changes, and hands them on. */
    private void startPolling(ServerConnection conn) {
        Thread poller = new Thread(() -> {
            try {
                while (connection == conn) {
                    List<DatabaseAction> actions = conn.server.getDatabaseActions(conn.clientId);
                    if (!actions.isEmpty()) {
                        SwingUtilities.invokeLater(() -> dispatch(conn, actions));
                    }
                    Thread.sleep(POLL_MS);
                }
            } catch (RemoteException e) {
                // The server is gone: the client disconnects, as the Server button would.
                e.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    if (connection == conn) {
                        disconnect();
                    }
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "G2Client database actions");
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * The client's lists see each action before the screens do. Actions polled before a
     * disconnect are dropped, since the screens have been cleared.
     */
    private void dispatch(ServerConnection conn, List<DatabaseAction> actions) {
        for (DatabaseAction action : actions) {
            if (connection != conn) {
                return;
            }
            MachineList.get().databaseActionPerformed(action);
            LineList.get().databaseActionPerformed(action);
            if (action.getDatabaseCode() == 3) {
                updateYieldButton();
            }
            for (DatabaseListener listener : listeners) {
                listener.databaseActionPerformed(action);
            }
        }
    }

    private void exit() {
        // The alarms are stopped while the status bar still has its children.
        statusBar.stopAlarms();
        for (JInternalFrame screen : screens.values()) {
            if (screen.isVisible()) {
                saveScreenBounds(screen, (Integer) screen.getClientProperty(SCREEN_ID));
            }
        }
        statusBar.shutdown();
        if (connection.isValid()) {
            disconnect();
        }
        frame.dispose();
        System.exit(0);
    }

    public void addDatabaseListener(DatabaseListener l) {
        listeners.add(l);
    }

    void removeDatabaseListener(DatabaseListener l) {
        listeners.remove(l);
    }

    void saveScreenBounds(JInternalFrame frame, int screenId) {
        Rectangle r = frame.getBounds();
        screenBounds.setProperty("screen." + screenId, r.x + "," + r.y + "," + r.width + "," + r.height);
        try (OutputStream out = Files.newOutputStream(Path.of(getDataDir(), BOUNDS_FILE))) {
            screenBounds.store(out, "Screen bounds (x,y,width,height) by screen id");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Applies the saved bounds; a frame without saved bounds and without a size gets 600x450. */
    void restoreScreenBounds(JInternalFrame frame, int screenId) {
        String saved = screenBounds.getProperty("screen." + screenId);
        if (saved != null) {
            String[] v = saved.split(",");
            frame.setBounds(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                    Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()));
        } else if (frame.getWidth() == 0) {
            frame.setBounds(0, 0, 600, 450);
        }
    }

    /** Setup key 4: 1 kg, 2 oz, 3 g, anything else (0 when unset) lb. */
    public int getWeightUnit() {
        SetupData d = new SetupData();
        localRequest(LOCAL_SETUP, DatabaseMethod.GET, new SetupKey(4), d);
        return d.getInt();
    }

    /** One colour per local setup key, from its int RGB; the default where none is set. */
    public Color[] getColors(int[] setupKeys, int[] defaults) {
        Color[] colors = new Color[setupKeys.length];
        for (int i = 0; i < setupKeys.length; i++) {
            SetupData d = new SetupData();
            int rc = localRequest(LOCAL_SETUP, DatabaseMethod.GET, new SetupKey(setupKeys[i]), d);
            colors[i] = new Color(rc == 0 ? d.getInt() : defaults[i]);
        }
        return colors;
    }

    StatusBar getStatusBar() {
        return statusBar;
    }

    public EventMonitor getEventMonitor() {
        return statusBar.getEventMonitor();
    }

    /**
     * Reads a record of the local setup table 10001 from the settings (setup.&lt;id&gt;) into
     * data: "true" or "false" sets its flag, a number (decimal, 0x or #) its int. Returns 0 when
     * the record was read, 1 when there is none.
     */
    int localRequest(int tableCode, DatabaseMethod method, Object key, Object data) {
        if (tableCode != LOCAL_SETUP || method != DatabaseMethod.GET) {
            return 1;
        }
        String value = settings.getProperty("setup." + ((SetupKey) key).getId());
        if (value == null) {
            return 1;
        }
        value = value.trim();
        SetupData d = (SetupData) data;
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            d.setB(Boolean.parseBoolean(value));
        } else {
            d.setInt(Integer.decode(value));
        }
        return 0;
    }

    private static void load(Properties p, String file) {
        Path path = Path.of(getDataDir(), file);
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                p.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
