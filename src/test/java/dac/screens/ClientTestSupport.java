package dac.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.StandInServer;

/**
 * Starts, once per test run, the stand-in server on a free port with the sample plant and the
 * client (G2Client.main) against it, with its data directory in a temporary copy, and offers the
 * few steps the GUI tests share: running on the event dispatch thread, waiting for a condition,
 * finding components, and answering an option pane.
 */
public final class ClientTestSupport {

    private static final long TIMEOUT_MS = 15000;
    private static StandInServer server;

    private ClientTestSupport() {
    }

    /** The stand-in server; the client is started and connected to it on the first call. */
    public static synchronized StandInServer start() throws Exception {
        if (server == null) {
            Path dir = Files.createTempDirectory("g2data");
            Files.createDirectories(dir.resolve("audio"));
            for (int i = 1; i <= 4; i++) {
                Files.copy(Path.of("data/audio/alarm" + i + ".wav"), dir.resolve("audio/alarm" + i + ".wav"));
            }
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Properties settings = new Properties();
            try (Reader r = Files.newBufferedReader(Path.of("data/g2client.properties"))) {
                settings.load(r);
            }
            settings.setProperty("server.port", String.valueOf(port));
            try (OutputStream out = Files.newOutputStream(dir.resolve("g2client.properties"))) {
                settings.store(out, null);
            }
            System.setProperty("g2.data", dir.toString());
            server = StandInServer.start(port, Path.of("stubs/standin/plant.properties"));
            G2Client.main(new String[0]);
        }
        return server;
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void runOnEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** Waits until the condition, checked on the event dispatch thread, holds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The first component of the type under root (root included) that matches, or null. */
    public static <T> T find(Component root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                T found = find(c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The status bar's button with that tooltip. */
    public static AbstractButton statusButton(String tooltip) {
        return find(G2Client.get().getStatusBar().getToolBar(), AbstractButton.class,
                b -> tooltip.equals(b.getToolTipText()));
    }

    public static JDesktopPane desktop() {
        return find(SwingUtilities.getWindowAncestor(G2Client.get().getStatusBar().getToolBar()),
                JDesktopPane.class, d -> true);
    }

    /** The showing internal frame of the type, or null. */
    public static <T extends JInternalFrame> T frame(Class<T> type) {
        for (JInternalFrame f : desktop().getAllFrames()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Clicks the showing component at its centre through its mouse listeners. */
    public static void click(Component c) {
        click(c, c.getWidth() / 2, c.getHeight() / 2);
    }

    /** Presses, releases and clicks the mouse at the point through the showing component's listeners. */
    public static void click(Component c, int x, int y) {
        assertTrue(c.isShowing(), "a user can click it");
        long now = System.currentTimeMillis();
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
            MouseEvent e = new MouseEvent(c, id, now, 0, x, y, 1, false, MouseEvent.BUTTON1);
            for (MouseListener l : c.getMouseListeners()) {
                if (id == MouseEvent.MOUSE_PRESSED) {
                    l.mousePressed(e);
                } else if (id == MouseEvent.MOUSE_RELEASED) {
                    l.mouseReleased(e);
                } else {
                    l.mouseClicked(e);
                }
            }
        }
    }

    /** Clicks the button later, so that a modal dialog it opens does not block the caller. */
    public static void clickLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for a showing option pane, answers it with the value (for example
     * JOptionPane.YES_OPTION), and returns its message.
     */
    public static String answerDialog(int value) throws Exception {
        AtomicReference<JOptionPane> pane = new AtomicReference<>();
        waitUntil("an option pane shows", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    pane.set(find(w, JOptionPane.class, p -> true));
                }
            }
            return pane.get() != null;
        });
        return onEdt(() -> {
            pane.get().setValue(value);
            return String.valueOf(pane.get().getMessage());
        });
    }
}
