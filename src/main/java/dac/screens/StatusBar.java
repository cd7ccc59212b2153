/*
 * Builds the vertical icon toolbar and owns three child windows: the blender alarm log, the
 * activity alarm log and the event monitor. Most buttons call G2Client navigation actions
 * directly, while the blender, activity and on-screen-keyboard buttons go through actionPerformed
 * by action command. setRemoteServer drives the connection state. On disconnect it tears down the
 * children and this object's database listener and greys the blender button; on a new server it
 * recreates them, reads the weight unit and passes units to the activity log. Setup updates
 * arriving through databaseActionPerformed change those units while connected.
 */
package dac.screens;

import dac.data.DatabaseAction;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

/**
 * The overridden database and server callbacks come from Screen; ActionListener receives the
 * commands of the three buttons built without a navigation action.
 */
public class StatusBar implements Screen, ActionListener {

    /**
     * Non-null only while connected; setRemoteServer compares it with each incoming server to tell
     * a disconnect, a new server and a repeat apart.
     */
    private RemoteServer remoteServer;
    @SuppressWarnings("unused")
	private RemoteClientId clientId;
    /**
     * Used for the preferred, minimum and maximum size alike, so each button stays a 76-pixel
     * square whatever space the toolbar has.
     */
    private static final int ICON_SIZE = 76;
	private static final int ICON_GAP = 4;
    /**
     * Both feed NavButton.getToolTipLocation: the offset widens the measured text and pushes the
     * tip further left, and the padding adds to the font height.
     */
    private static final int TOOLTIP_MOUSE_OFFSET = 16;
    private static final int TOOLTIP_EDGE_PADDING = 8;
    /**
     * Set together by getMultiplier and handed to the activity log through setUnits.
     */
    private double multiplier;
    private String unitAb;
    private BlenderAlarm blenderAlarm;
    private ActivityAlarm activityAlarm;
    private EventMonitor  eventMonitor;
    private JDesktopPane desktop;
    private final JToolBar toolbar = new JToolBar(SwingConstants.VERTICAL);
    private JButton serverButton;
    private JButton homeButton;
    private JButton examineMachineButton;
    private JButton blenderButton;
    private JButton activityButton;
    private JButton downloadButton;
    private JButton machineEditButton;
    private JButton materialEditButton;
    private JButton recipeEditButton;
    private JButton yieldButton;
    private JButton materialUsageButton;
    private JButton cycleReportsButton;
    private JButton oskButton;
    /**
     * The leading slash resolves from the classpath root; setRemoteServer swaps these three as the
     * connection changes.
     */
    private final Icon gatewayDisconnected = loadIcon("/icons/gateway-disconnected-76x76.png");
    private final Icon gatewayConnected = loadIcon("/icons/gateway-connected-76x76.png");
    private final Icon machineAlarmOff = loadIcon("/icons/machine-alarm-off-76x76.png");

    private static final String OSK = "osk";
    final static String EVENTLOG    = "eventlog";
    final static String ACTIVITYLOG = "activitylog";
    private final static String ALARMLOG = "alarmlog";

    StatusBar(JDesktopPane desktop) {
        toolbar.setFloatable(false);
        toolbar.setBackground(Color.WHITE);
        // Buttons are appended in call order, so this sequence is the top-to-bottom order of the
        // toolbar.
        homeButton = addNavButton(loadIcon("/icons/home-76x76.png"), getMsg("View Plant"),
                () -> G2Client.get().performNavAction("plant"));
        examineMachineButton = addNavButton(loadIcon("/icons/examine-machine-76x76.png"),
                G2Client.getText((short) 12, "Examine A Machine"),
                () -> G2Client.get().performNavAction("wsb"));
        serverButton = addNavButton(gatewayDisconnected, getMsg("Server"),
                () -> G2Client.get().performNavAction("gateways"));
        // Disabled until setRemoteServer sees a server; with no navigation action it reports
        // ALARMLOG to actionPerformed instead.
        blenderButton = addNavButton(machineAlarmOff, getMsg("Blender"), null);
        blenderButton.setEnabled(false);
        blenderButton.setActionCommand(ALARMLOG);
        blenderButton.addActionListener(this);
        activityButton = addNavButton(loadIcon("/icons/activity-logger-76x76.png"), getMsg("ActivityLog"), null);
        activityButton.setActionCommand(ACTIVITYLOG);
        activityButton.addActionListener(this);
        downloadButton = addNavButton(loadIcon("/icons/download-recipe-76x76.png"), getMsg("Download to Blender"),
                () -> G2Client.get().performNavAction("download2WSB"));
        machineEditButton = addNavButton(loadIcon("/icons/machine-edit-76x76.png"), getMsg("Machine Edit"),
                () -> G2Client.get().performNavAction("blenders"));
        materialEditButton = addNavButton(loadIcon("/icons/material-edit-76x76.png"), getMsg("Material Edit"),
                () -> G2Client.get().performNavAction("materials"));
        recipeEditButton = addNavButton(loadIcon("/icons/recipe-edit-76x76.png"), getMsg("Machine Recipe Edit"),
                () -> G2Client.get().performNavAction("wsbRecipes"));
        yieldButton = addNavButton(loadIcon("/icons/extrusion-control-76x76.png"), getMsg("Yield Screen"),
                () -> G2Client.get().performNavAction("dnsScreen"));
        // Hidden until updateYieldButtonVisibility shows it.
        yieldButton.setVisible(false);
        materialUsageButton = addNavButton(loadIcon("/icons/material-usage-reports-76x76.png"), getMsg("Material Usage"),
                () -> G2Client.get().performNavAction("muReport"));
        cycleReportsButton = addNavButton(loadIcon("/icons/cycle-reports-76x76.png"), getMsg("Cycle Reports..."),
                () -> G2Client.get().performNavAction("view-cbc"));
        oskButton = addNavButton(loadIcon("/icons/on-screen-keyboard-76x76.png"), getMsg("On Screen Keyboard"), null);
        oskButton.setActionCommand(OSK);
        oskButton.addActionListener(this);
        // Must be set before createChildren, which hands the desktop to the new EventMonitor.
        this.desktop = desktop;
        createChildren();
        // Removed again on disconnect and re-added when the next server arrives.
        G2Client.get().addDatabaseListener(this);
    }

	/** Load an icon from the classpath. */
	private static Icon loadIcon(String resourcePath) {
		return new ImageIcon(StatusBar.class.getResource(resourcePath));
	}

    private JButton addNavButton(Icon icon, String tooltip, Runnable action) {
        final JButton button = new NavButton(icon);
        button.setToolTipText(tooltip);
        button.setBackground(Color.WHITE);
		button.setBorder(BorderFactory.createEmptyBorder(ICON_GAP, 0, ICON_GAP, 0));
		button.setPreferredSize(new Dimension(ICON_SIZE, ICON_SIZE));
		button.setMaximumSize(new Dimension(ICON_SIZE, ICON_SIZE));
		button.setMinimumSize(new Dimension(ICON_SIZE, ICON_SIZE));
        // A press hides any showing tooltip at once instead of leaving it up while the action
        // runs.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dismissToolTip(button);
            }
        });
        if (action != null) {
            button.addActionListener(e -> action.run());
        }
        toolbar.add(button);
        return button;
    }

    /**
     * Differs from a plain JButton only in where its tooltip appears; every toolbar button is one.
     */
    private static final class NavButton extends JButton {
        NavButton(Icon icon) {
            super(icon);
        }

        /** Places the tooltip to the left of the button, vertically centred on the mouse. */
        @Override
        public Point getToolTipLocation(MouseEvent event) {
            // Returning null lets ToolTipManager choose its default position.
            if (event == null) {
                return null;
            }
            String text = getToolTipText();
            if (text == null || text.isEmpty()) {
                return null;
            }
            FontMetrics fm = getFontMetrics(getFont());
            int width = fm.stringWidth(text) + TOOLTIP_MOUSE_OFFSET;
            int height = fm.getHeight() + TOOLTIP_EDGE_PADDING;
            // Centres the tip on the mouse and clamps it to the button. With a 16-pixel font
            // height the tip is 24 high, so a mouse at y 10 gives -2, which is clamped to 0; on a
            // 76-pixel button the upper limit is 52.
            int y = Math.max(0, Math.min(event.getY() - (height / 2), getHeight() - height));
            // A negative x places the tip left of the button: 100 pixels of text give a width of
            // 116 and an x of -132.
            return new Point(-width - TOOLTIP_MOUSE_OFFSET, y);
        }
    }

    private static void dismissToolTip(JButton button) {
        // A synthetic exit event makes the shared manager hide the tip, as moving the mouse off
        // the button would.
        ToolTipManager.sharedInstance().mouseExited(new MouseEvent(button,
                MouseEvent.MOUSE_EXITED,
                System.currentTimeMillis(),
                0,
                0,
                0,
                0,
                false));
    }

    @Override
    public void databaseActionPerformed(DatabaseAction dbAction) {
        // Only updates with database code 10001 and setup key 4 are acted on. The casts assume
        // such records carry a SetupKey and SetupData, whose integer goes to getMultiplier.
        if (dbAction.getDatabaseCode() == 10001) {
            if (dbAction.getMethod().isUpdate()) {
                SetupKey key = (SetupKey) dbAction.getKey();
                SetupData data = (SetupData) dbAction.getData();
                if (4 == key.getId()) {
                    getMultiplier(data.getInt());
                    activityAlarm.setUnits(multiplier, unitAb);
                }
            }
        }
    }

    JToolBar getToolBar() {
        return toolbar;
    }
    EventMonitor getEventMonitor() {
        return eventMonitor;
    }

	void updateYieldButtonVisibility(boolean visible) {
		yieldButton.setVisible(visible);
		refreshToolbar();
	}

	void updateNavButtonsVisibility(boolean home,
			boolean examineMachine,
			boolean server,
			boolean activity,
			boolean download,
			boolean machineEdit,
			boolean materialEdit,
			boolean recipeEdit,
			boolean materialUsage,
			boolean cycleReports,
			boolean osk) {
		homeButton.setVisible(home);
		examineMachineButton.setVisible(examineMachine);
		serverButton.setVisible(server);
		activityButton.setVisible(activity);
		downloadButton.setVisible(download);
		machineEditButton.setVisible(machineEdit);
		materialEditButton.setVisible(materialEdit);
		recipeEditButton.setVisible(recipeEdit);
		materialUsageButton.setVisible(materialUsage);
		cycleReportsButton.setVisible(cycleReports);
		oskButton.setVisible(osk);
		refreshToolbar();
	}

	/**
	 * Revalidating lays the toolbar out again so hidden buttons give up their space, and the
	 * repaint then draws the new layout.
	 */
	private void refreshToolbar() {
		toolbar.revalidate();
		toolbar.repaint();
	}

    /**
     * Codes 1 to 3 pick kilograms, ounces and grams; any other code, 0 included, falls to pounds.
     * The three literal factors keep fixed ratios (16 ounces and about 453.6 grams to a pound), so
     * they scale the same raw value; for example, code 3 gives 0.1 and "grs".
     */
    private void getMultiplier(int weightUnit) {
        switch (weightUnit) {
        case 1:
            multiplier = ViewPlant.FACTOR;
            unitAb = getMsg("kgs");
            break;
        case 2:
            multiplier = 0.0035273961;
            unitAb = getMsg("ozs");
            break;
        case 3:
            multiplier = 0.1;
            unitAb = getMsg("grs");
            break;
        default:
            multiplier = 0.00022046226;
            unitAb = getMsg("lbs");
            break;
        }
    }

    private void createChildren() {
        // Makes fresh instances each time; it is called by the constructor and again after a
        // teardown has set the fields to null.
        blenderAlarm = new BlenderAlarm();
        activityAlarm = new ActivityAlarm();
        eventMonitor = new EventMonitor(getMsg("Event Monitor"), 600, 450, 
                new String[] {getMsg("Time Finished"), getMsg("Item"),  getMsg("Value"),  getMsg("Blender"),  getMsg("Status")}, 
                desktop);
        // The bounds repeat the 600 by 450 size given to the constructor and place the window at
        // the desktop's top-left corner.
        eventMonitor.setBounds(0, 0, 600, 450);
    }

    public void stopAlarms() {
        // A disconnect leaves no alarm log until the next server brings one.
        if (blenderAlarm != null) {
            blenderAlarm.stopAlarmSound();
        }
    }
    ActivityAlarm getActivityAlarm() {
        return activityAlarm;
    }
    BlenderAlarm getBlenderAlarm() {
        return blenderAlarm;
    }
    void removeChildrenFromDesktop() {
        // Each child is detached from database updates before it is reset and closed; the event
        // monitor closed itself when setRemoteServer told it of the disconnect. Afterwards all
        // three child fields are null, until the next server recreates them.
        G2Client.get().removeDatabaseListener(activityAlarm);
        activityAlarm.reset();
        activityAlarm.close();
        activityAlarm = null;
        G2Client.get().removeDatabaseListener(blenderAlarm);
        blenderAlarm.reset();
        blenderAlarm.close();
        blenderAlarm = null;
        G2Client.get().removeDatabaseListener(eventMonitor);
        // The bounds are saved while the monitor reference still exists, just before it is
        // dropped.
        G2Client.get().saveScreenBounds(eventMonitor, 40);
        eventMonitor = null;
    }
    JButton getBlenderButton() {
        return blenderButton;
    }
    public void shutdown() {
    }
    @Override
    public void setRemoteServer(ServerConnection server) {
        // The event monitor hears of every change first, a disconnect included, before the
        // children are torn down below.
        if (eventMonitor != null) {
            eventMonitor.setRemoteServer(server);
        }
        // A disconnect counts only if a server was held: a null server with nothing held does
        // nothing, and the parameter itself must not be null.
        if (remoteServer != null && server.server == null) {
            removeChildrenFromDesktop();
            G2Client.get().removeDatabaseListener(this);
            remoteServer = null;
            clientId = null;
            blenderButton.setEnabled(false);
            blenderButton.setIcon(machineAlarmOff);
            serverButton.setIcon(gatewayDisconnected);
        } else if (server.server != null) {
            // Receiving the same server again changes nothing, so repeated notices do not re-read
            // the units.
            if (server.server != remoteServer) {
                // A teardown dropped the children and this listener; a new server brings them back.
                if (activityAlarm == null) {
                    createChildren();
                    G2Client.get().addDatabaseListener(this);
                }
                remoteServer = server.server;
                clientId = server.clientId;
                // The weight unit is read fresh for each new server and applied before the blender
                // button is enabled.
                getMultiplier(G2Client.get().getWeightUnit());
                activityAlarm.setRemoteServer(server);
                activityAlarm.setUnits(multiplier, unitAb);
                blenderButton.setEnabled(true);
                serverButton.setIcon(gatewayConnected);
            }
        }
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
        case OSK:
            // Only Windows gets osk.exe, started through cmd, and a launch IOException becomes an
            // unchecked exception; other systems get a message dialog.
            if (System.getProperty("os.name").matches("(?i)Windows.*")) {
                try {
                    Runtime.getRuntime().exec("cmd.exe /C osk.exe");
                } catch (IOException ex) {
                    throw new RuntimeException("Unable to launch on-screen keyboard", ex);
                }
            } else {
                JOptionPane.showMessageDialog(null,
                        "Currently There is No Supported On Screen Keyboard for your Operating System");
            }
            break;
        case EVENTLOG:
            // Between a disconnect and the next server there is no event monitor or activity log.
            if (eventMonitor != null) {
                eventMonitor.toggle(desktop);
            }
            break;
        case ACTIVITYLOG:
            if (activityAlarm != null) {
                activityAlarm.toggle(desktop);
            }
            break;
        case ALARMLOG:
            // The blender button that sends this command is disabled at construction and on
            // disconnect, and setRemoteServer enables it once the children exist.
            blenderAlarm.toggle(desktop);
            break;
        default:
            break;
        }
    }

    private static String getMsg(String identifier) {
        // Uses the same text section as BlenderAlarmStatusText.statusMsg.
        return G2Client.getText((short) 36, identifier);
    }
}
