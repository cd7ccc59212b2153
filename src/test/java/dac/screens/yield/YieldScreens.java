package dac.screens.yield;

import static dac.screens.ClientTestSupport.clickLater;
import static dac.screens.ClientTestSupport.find;
import static dac.screens.ClientTestSupport.frame;
import static dac.screens.ClientTestSupport.onEdt;
import static dac.screens.ClientTestSupport.runOnEdt;
import static dac.screens.ClientTestSupport.statusButton;
import static dac.screens.ClientTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.maguire.gg.client.LineList;

import dac.data.DatabaseMethod;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.ClientTestSupport;
import dac.screens.G2Client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import standin.StandInServer;

/**
 * The steps the yield screen tests share: the screen as the Yield Screen button opens it with
 * line A selected and unlocked, its fields found by their labels as a user finds them, the
 * on-screen keypad, the event monitor's new rows, the message box, a server call that fails, and
 * the stand-in's setup options and line record.
 */
final class YieldScreens {

    static final String LINE = "LINE A";
    static final short[] LAYERS = { 1, 2, 3 };

    static StandInServer server;
    static DNSScreen screen;
    /** The throughput and steady rate of each layer before the test. */
    private static final long[][] rates = new long[LAYERS.length + 1][];

    private YieldScreens() {
    }

    /** Opens the screen and selects the unlocked line A, once the actions of earlier tests are in. */
    static void openLineA() throws Exception {
        server = ClientTestSupport.start();
        screen = onEdt(() -> {
            statusButton("Yield Screen").doClick();
            return frame(DNSScreen.class);
        });
        assertNotNull(screen);
        for (short id : LAYERS) {
            server.lineUnlockDevice(null, LINE, id, "");
            rates[id] = new long[] { server.remoteGetThruput(id).thruput, server.getSteadyRate(id) };
        }
        Thread.sleep(600);
        select(LINE);
    }

    /** Unlocks line A and gives its layers back their rates, which other screens' tests read. */
    static void restore() throws Exception {
        for (short id : LAYERS) {
            server.lineUnlockDevice(null, LINE, id, "");
            server.sendThruput(null, id, rates[id][0], "");
            server.command("rate " + id + " " + rates[id][1]);
        }
    }

    /** Picks the line in the screen's combo box. */
    static void select(String name) throws Exception {
        runOnEdt(() -> {
            JComboBox<?> lines = find(screen, JComboBox.class, Component::isShowing);
            for (int i = 0; i < lines.getItemCount(); i++) {
                if (lines.getItemAt(i).toString().trim().equals(name)) {
                    lines.setSelectedIndex(i);
                }
            }
        });
    }

    /** Locks or unlocks line A at the stand-in and waits until every layer shows it. */
    static void lock(boolean locked) throws Exception {
        for (short id : LAYERS) {
            if (locked) {
                server.lineLockDevice(null, LINE, id, "");
            } else {
                server.lineUnlockDevice(null, LINE, id, "");
            }
        }
        // A locked layer's voltage is not the control, so it is white.
        waitUntil("the layers show the lock", () -> {
            for (short id : LAYERS) {
                if (Color.WHITE.equals(field(layer(id), "Voltage").getBackground()) != locked) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The showing panel of the layer. */
    static Container layer(int id) {
        int i = layerIds().indexOf(String.valueOf(id));
        return i < 0 ? null : titleBars().get(i).getParent();
    }

    /** The ids of the showing layers, in order. */
    static List<String> layerIds() {
        List<String> ids = new ArrayList<>();
        for (JPanel title : titleBars()) {
            ids.add(find(title, XCField.class, f -> true).getText());
        }
        return ids;
    }

    /** The title bars of the showing layers; each holds its layer's id field first. */
    private static List<JPanel> titleBars() {
        return all(screen, JPanel.class, p -> p.isShowing() && p.getClientProperty("layerIndex") != null);
    }

    /** The field right after the showing label. */
    static JLabel field(Container root, String label) {
        return (JLabel) after(root, label, 1);
    }

    /** The second field after the label: the target column of the line panel. */
    static JLabel target(Container root, String label) {
        return (JLabel) after(root, label, 2);
    }

    /**
     * Waits until the field shows the text. The stand-in reports the devices and lines all the
     * time, so a report sent just before a change may still undo it on the screen for a moment.
     */
    static void shows(String text, Supplier<JLabel> field) throws Exception {
        waitUntil("the screen shows " + text, () -> text.equals(field.get().getText()));
    }

    /** The n-th component after the showing label with that text, in the label's panel. */
    static Component after(Container root, String label, int n) {
        JLabel l = label(root, label);
        Container panel = l.getParent();
        return panel.getComponent(Arrays.asList(panel.getComponents()).indexOf(l) + n);
    }

    /** The showing plain label with that text, or null. */
    static JLabel label(Container root, String text) {
        return find(root, JLabel.class, l -> l.getClass() == JLabel.class && l.isShowing() && text.equals(l.getText()));
    }

    /** The panel of the line's target and actual values. */
    static Container linePanel() {
        return label(screen, "Line Speed").getParent();
    }

    /** The showing yield calculator card (gauge or sheet). */
    static Container calculator() {
        return label(screen, "Calculated Yield").getParent();
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
    }

    /** The showing editor of the type on the screen's modal pane. */
    static <T extends Component> T editor(Class<T> type) throws Exception {
        return onEdt(() -> find(screen, type, Component::isShowing));
    }

    /** Types the value on the showing keypad and presses OK later, as OK may ask for a confirm. */
    static void keypad(String value) throws Exception {
        KeypadDisplayPanel pad = editor(KeypadDisplayPanel.class);
        assertNotNull(pad);
        runOnEdt(() -> {
            for (char c : value.toCharArray()) {
                button(pad, String.valueOf(c)).doClick(0);
            }
        });
        clickLater(button(pad, "OK"));
    }

    /** A step of a test that may throw. */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step while the screen's server throws RemoteException from the named call, as a
     * lost connection does, and passes every other call on to the stand-in.
     */
    static void failing(String call, Step step) throws Exception {
        Field field = DNSScreen.class.getDeclaredField("connection");
        field.setAccessible(true);
        ServerConnection connection = (ServerConnection) field.get(screen);
        RemoteServer real = connection.server;
        connection.server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] { RemoteServer.class }, (proxy, method, args) -> {
                    if (method.getName().equals(call)) {
                        throw new RemoteException("connection lost");
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        try {
            step.run();
        } finally {
            connection.server = real;
        }
    }

    /** Waits for the screen's message box, closes it with its button and returns its text. */
    static String messageBox() throws Exception {
        waitUntil("a message box shows", () -> find(screen, MessageBoxPanel.class, Component::isShowing) != null);
        return onEdt(() -> {
            MessageBoxPanel box = find(screen, MessageBoxPanel.class, Component::isShowing);
            String text = find(box, JLabel.class, l -> l.getText().startsWith("<html>")).getText();
            find(box, JButton.class, b -> true).doClick(0);
            return text.replaceAll("<[^>]*>", "");
        });
    }

    static JTable monitor() {
        return find(G2Client.get().getEventMonitor(), JTable.class, t -> true);
    }

    static int monitorRows() throws Exception {
        return onEdt(() -> monitor().getRowCount());
    }

    /**
     * Waits until the event monitor holds count rows from the row index and none of them is
     * pending, and returns each as "item value blender status"; an icon shows its file name.
     */
    static List<String> finishedRows(int from, int count) throws Exception {
        waitUntil(count + " monitor rows finish", () -> {
            JTable t = monitor();
            for (int row = from; row < t.getRowCount(); row++) {
                if (t.getModel().getValueAt(row, 4).toString().equals("pending")) {
                    return false;
                }
            }
            return t.getRowCount() >= from + count;
        });
        return onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int row = from; row < monitor().getRowCount(); row++) {
                StringBuilder s = new StringBuilder();
                for (int column = 1; column < 4; column++) {
                    JLabel cell = (JLabel) monitor().getModel().getValueAt(row, column);
                    String icon = cell.getIcon() == null ? null : ((ImageIcon) cell.getIcon()).getDescription();
                    s.append(icon == null ? cell.getText() : icon.substring(icon.lastIndexOf('/') + 1)).append(' ');
                }
                rows.add(s.append(monitor().getModel().getValueAt(row, 4)).toString());
            }
            return rows;
        });
    }

    /** Switches a setup option at the stand-in, which posts action 7. */
    static void setup(int id, boolean on) throws Exception {
        SetupData d = new SetupData();
        d.setB(on);
        server.remoteRequest(null, 7, DatabaseMethod.WRITE, new SetupKey(id), d);
    }

    static LineData lineData() throws Exception {
        return (LineData) server.remoteRequest(null, 3, DatabaseMethod.GET, new LineKey(LINE), new LineData()).data;
    }

    /** Writes line A's record at the stand-in (action 3) and waits until the screen has it. */
    static void writeLine(LineData d) throws Exception {
        server.remoteRequest(null, 3, DatabaseMethod.WRITE, new LineKey(LINE), d);
        waitUntil("the line record arrives", () -> LineList.get().find(LINE).data.getSpecificGravity()
                == d.getSpecificGravity() && LineList.get().find(LINE).data.getId(2) == d.getId(2));
    }

    /** Every component of the type under root that matches, in tree order. */
    static <T> List<T> all(Component root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && match.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                found.addAll(all(c, type, match));
            }
        }
        return found;
    }
}
