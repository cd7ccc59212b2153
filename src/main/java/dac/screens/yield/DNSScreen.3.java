package dac.screens.yield;
import com.maguire.gg.common.XCMode;

import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.ResponseKey;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.Screen;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DNSScreen extends JInternalFrame implements Screen, ActionListener,
        MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener {

	private static final Color BLUE = new Color(192, 192, 255); // light blue device panel background
	private static final Color TITLE_BAR_BLUE = new Color(0, 0, 128); // navy title bar background
	private int titleDescWidth; // title-bar description width in pixels
	private int titleAlarmWidth; // title-bar alarm text width in pixels
	private ImageIcon liwIcon; // LIW icon, loaded once

	private ServerConnection                connection;
	private EventMonitor                    eventMonitor;

    private JLabel[]             layerIDLabels;

    private XCField[]            layerIDFields;

    private XCField[]            descriptionLabel;

    private XCField[]            layerVoltageFields;

    private XCField[]            layerThruputFields;

    private XCField[]            layerPercentFields;

    private XCField[]            layerPercentTargetFields;

    private XCField[]            layerOffsetFields;

    private JLabel[] layerSGLabels;

    private XCField[] layerSGFields;

    private JLabel[] layerVoltageLabels;

    private JLabel[] layerOffsetLabels;

    private JLabel[]             layerAlarmLabels;

    private JPanel[] layerTitleBars;

    private JLabel[]             layerIcons;

	private JLabel                          imageLabel;

    private DNSCanvas canvas;

    private JPanel[] devicePanels;

    private JPanel panel4Blenders;

    /**
     * Display scale applied to raw throughput values before formatting. The sent values are never
     * scaled.
     */
    private double multiplier;

	private final ArrayList<LineDevice>            lineDevices;

	private NumberFormat                    nf2;

    private boolean[] overrideMachineSGs;

    private boolean useLayerOffsets;

    private void sendThroughputsAndLocks(List<DownloadValue> throughputs, boolean[] locks) {
        boolean[] lockErrs = new boolean[locks.length]; // used to track lock errors
        Arrays.fill(lockErrs, false);
        // Send the locks first, then the throughput(s).
        for (int i = 0; locks.length > 0 && i < locks.length && i < lineDevices.size(); i++) {
            // Locks are matched to lineDevices by position, and only the first min(locks.length,
            // lineDevices.size()) devices are handled. A false entry unlocks the device rather
            // than leaving it unchanged.
            LineDevice ld = lineDevices.get(i);
            if (!locks[i]) {
                unlockDevice(ld);
            } else {
                try {
                    String eventID = getEventId();
                    String selLineName = getSelectedLineName();
                    lockErrs[i] = !connection.server.lineLockDevice(connection.clientId, selLineName, ld.getId(), eventID);
                    if (!lockErrs[i]) {
                        // The row is added only when the lock succeeded. It is keyed by the same
                        // event ID that was passed to the server.
                        eventMonitor.addRow(new KeyCell(new ResponseKey(eventID, 3)), new JLabel(new ImageIcon(getClass()
                                .getResource("/icons/thruput.GIF"))),
                                new JLabel(new ImageIcon(getClass().getResource("/icons/lock.gif"))),
                                new JLabel(Short.toString(ld.getId())), new StatusCell());
                    }
                } catch (RemoteException e) {
                    // A RemoteException leaves lockErrs[i] false, so this lock is not reported in
                    // the error box.
                    e.printStackTrace();
                }
            }
        }
        // Then deal with the throughput(s).
        boolean[] err = new boolean[throughputs.size()];
        try {
            for (int i = 0; i < throughputs.size(); i++) {
                DownloadValue thruput = throughputs.get(i);
                long thruputval = thruput.getValue().longValue();
                LineDevice ld = findDevice(thruput.getId());
                // Throughputs whose ID matches no device are skipped, and their err entry stays
                // false.
                if (ld != null) {
                    String eventID = getEventId();
                    err[i] = sendThroughput(ld, thruputval, eventID);
                    // Only successful sends are logged. The shown value is scaled for display
                    // only. Example: 1500 with a multiplier of 0.1 is formatted by nf2 as 150,
                    // while 1500 is what was sent.
                    if (!err[i])
                        logEvent(eventID, 3, "/icons/thruput.GIF", nf2.format(thruputval
                                * multiplier), thruput.getId());
                }
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:downloadThruputButton_Clicked):");
            e.printStackTrace();
		}
        // Any throughput failure shows one box and returns, so lock failures are then not reported
        // separately.
        for (boolean e : err) {
            if (e) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
				return;
			}
        }
        // Reached only when every throughput succeeded. Each failed lock shows its own box.
        for (boolean e : lockErrs) {
            if (e) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
            }
        }
    }

    private void sendThroughputs(List<DownloadValue> throughputs) {
        try {
            for (DownloadValue downloadValue : throughputs) {
                String eventID = getEventId();
                boolean error = !sendThroughput(downloadValue.getId(), downloadValue.getValue().longValue(), eventID);
                // Stops at the first failure. Earlier entries have already been sent and logged.
                if (error) {
                    showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
                    return;
                }
                logEvent(eventID, 3, "/icons/thruput.GIF", nf2.format(downloadValue.getValue().longValue()
                        * multiplier), downloadValue.getId());
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:sendThroughputs):");
            e.printStackTrace();
        }
    }

    /** Creates a label in the label font, colored like the content pane. */
    private JLabel createLabel(String text, int alignment) {
        JLabel result = new JLabel(text, alignment);
        result.setFont(G2Prefs.LABEL_FONT);
        result.setForeground(this.getContentPane().getForeground());
        return result;
    }

    /**
     * Creates one framed device panel per blender, laid out vertically inside a
     * single container panel. The container gets the first GridBagConstraints
     * column of the content pane and the drawing canvas the next one.
     */
    private void createDevicePanels(int devices) {
        // Only devicePanels and overrideMachineSGs are allocated here. The other per-layer arrays
        // and lineDevices must already hold at least `devices` entries.
        devicePanels = new JPanel[devices];
        GridBagConstraints gbc = new GridBagConstraints();
        overrideMachineSGs = new boolean[devices];
        FontMetrics fontMetrics = getFontMetrics(G2Prefs.LABEL_FONT);
        // Compute widest desired column based on sample sizes.
        titleDescWidth = fontMetrics.stringWidth("Use this panel as an example") + 4; // +4 for breathing room
        titleAlarmWidth = fontMetrics.stringWidth("Loading too slowly") + 6;
        // Font height plus 2 pixels, so descenders are not clipped.
        Dimension descDim = new Dimension(titleDescWidth, fontMetrics.getHeight() + 2);
        Dimension alarmDim = new Dimension(titleAlarmWidth, fontMetrics.getHeight() + 2);
        // Gap between the layer ID field and the description.
        int spaceWidth = fontMetrics.stringWidth("  ");
        // Room for the "Layer ID:" text plus a three-digit ID. The icon panel is at least this
        // wide, so the icon column lines up across panels.
        int labelWidth = fontMetrics.stringWidth(getMsg("Layer ID:")) + 4 + fontMetrics.stringWidth("999");
        // Field sizes
        Dimension smallField = new Dimension(45, 21); // percent fields
        Dimension voltageField = new Dimension(80, 21); // slightly wider for voltage
        Dimension thruputField = new Dimension(110, 21); // wider thruput field
        Dimension sgField = new Dimension(70, 21); // specific gravity field width
        // Use three small field rows; the icon fills that vertical space.
        int iconSize = smallField.height * 3 + 6;
        // The icon is loaded once and shared by every panel, including on later calls.
        if (liwIcon == null) {
            liwIcon = loadLiwIcon(iconSize);
        }

        for (int i = 0; i < devices; i++) {
            devicePanels[i] = new JPanel(new BorderLayout(0, 0)); // minimal internal gaps
            XCMode mode = lineDevices.get(i).getMode();
            // Yield modes get a 3-pixel pure blue border. This is a different color from the light
            // BLUE panel background.
            if (mode == XCMode.YIELD_X || mode == XCMode.YIELD_T || mode == XCMode.YIELD_D) {
                // Thicker blue border for the yield modes
                devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLUE, 3));
            } else {
                devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            }
            devicePanels[i].setBackground(BLUE); // fill entire main panel with blue

            // Create title bar
            layerTitleBars[i] = new JPanel(new BorderLayout(4, 0));
            layerTitleBars[i].setBackground(TITLE_BAR_BLUE);
            layerTitleBars[i].setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6)); // small padding
            layerTitleBars[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Stores the layer index on the title bar, so it can be read back from the component.
            layerTitleBars[i].putClientProperty("layerIndex", i);

            // Title bar components
            JPanel titleBarLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            titleBarLeft.setOpaque(false);
            layerIDLabels[i] = new JLabel(getMsg("Layer ID:"), SwingConstants.LEADING);
            layerIDLabels[i].setFont(G2Prefs.LABEL_FONT);
            layerIDLabels[i].setForeground(Color.WHITE);
            layerIDLabels[i].setOpaque(false);

            layerIDFields[i] = new XCField("", 10);
            styleTitleBarField(layerIDFields[i]);

            descriptionLabel[i] = new XCField("", 10);
            styleTitleBarField(descriptionLabel[i]);

            // Fix the description width to the computed titleDescWidth
            descriptionLabel[i].setPreferredSize(descDim);
            descriptionLabel[i].setMinimumSize(descDim);
            descriptionLabel[i].setMaximumSize(descDim);

            titleBarLeft.add(layerIDLabels[i]);
            titleBarLeft.add(Box.createHorizontalStrut(4));
            titleBarLeft.add(layerIDFields[i]);
            titleBarLeft.add(Box.createHorizontalStrut(spaceWidth));
            titleBarLeft.add(descriptionLabel[i]);

            JPanel titleBarRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            titleBarRight.setOpaque(false);

            layerAlarmLabels[i] = new JLabel(getMsg("No Alarm"), SwingConstants.TRAILING);
            layerAlarmLabels[i].setFont(G2Prefs.LABEL_FONT);
            layerAlarmLabels[i].setForeground(Color.WHITE);
            layerAlarmLabels[i].setOpaque(false);

            // Fix the alarm width to the computed titleAlarmWidth
            layerAlarmLabels[i].setPreferredSize(alarmDim);
            layerAlarmLabels[i].setMinimumSize(alarmDim);
            layerAlarmLabels[i].setMaximumSize(alarmDim);

            // Create bell icon (smaller size)
            layerIcons[i] = new JLabel(createAlarmBellIcon(false), SwingConstants.CENTER);
            layerIcons[i].setOpaque(false);

            titleBarRight.add(layerAlarmLabels[i]);
            titleBarRight.add(layerIcons[i]);

            layerTitleBars[i].add(titleBarLeft, BorderLayout.WEST);
            layerTitleBars[i].add(titleBarRight, BorderLayout.EAST);

            // Main content panel with minimal padding
            JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
            contentPanel.setOpaque(false);
            contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));

            JLabel liwIconLabel = new JLabel(liwIcon, SwingConstants.CENTER);
            liwIconLabel.setOpaque(false);
            setFixedSize(liwIconLabel, new Dimension(iconSize, iconSize));
            JPanel iconPanel = new JPanel(new GridBagLayout());
            iconPanel.setOpaque(false);
            Dimension iconPanelSize = new Dimension(Math.max(labelWidth, iconSize), iconSize);
            iconPanel.setPreferredSize(iconPanelSize);
            iconPanel.setMinimumSize(iconPanelSize);
            iconPanel.setMaximumSize(iconPanelSize);
            iconPanel.add(liwIconLabel);

            // Data fields panel with compact layout
            JPanel dataPanel = new JPanel(new GridBagLayout());
            dataPanel.setOpaque(false);
            dataPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 6));
            JLabel percentTargetLabel = createLabel(getMsg("Target") + " %", SwingConstants.TRAILING);
            layerPercentTargetFields[i] = new XCField("", 0);
            layerPercentTargetFields[i].setBackground(Color.GREEN);
            JLabel percentLabel = createLabel(getMsg("Layer %"), SwingConstants.TRAILING);
            layerPercentFields[i] = new XCField("", 0);
            layerPercentFields[i].setBackground(Color.WHITE);
            layerOffsetLabels[i] = createLabel(getMsg("MGF Offset"), SwingConstants.TRAILING);
            layerOffsetFields[i] = new XCField("", 0);
            layerOffsetFields[i].setBackground(Color.GREEN);
            layerVoltageLabels[i] = createLabel(getMsg("Voltage"), SwingConstants.TRAILING);
            layerVoltageFields[i] = new XCField("", 10);
            layerVoltageFields[i].setBackground(Color.GREEN);
            JLabel thruputLabel = createLabel(getMsg("Thruput"), SwingConstants.TRAILING);
            layerThruputFields[i] = new XCField("", 10);
            layerThruputFields[i].setBackground(Color.WHITE);
            layerSGLabels[i] = createLabel(getMsg("Specific Gravity"), SwingConstants.TRAILING);
            layerSGFields[i] = new XCField("", 0);
            layerSGFields[i].setBackground(Color.GREEN);

            gbc = new GridBagConstraints();
            gbc.insets = new Insets(1, 2, 1, 2);
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;

            // Row 1: Percent Target / Voltage
            gbc.gridx = 0;
            gbc.gridy = 0;
            // The label column takes the extra width. Its TRAILING labels stay right-aligned
            // against their fields.
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            dataPanel.add(percentTargetLabel, gbc);

            gbc.gridx = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            setFixedSize(layerPercentTargetFields[i], smallField);
            dataPanel.add(layerPercentTargetFields[i], gbc);

            gbc.gridx = 2;
            // A wider left inset separates the second label/field pair from the first.
            gbc.insets = new Insets(1, 12, 1, 2);
            dataPanel.add(layerVoltageLabels[i], gbc);

            gbc.gridx = 3;
            gbc.insets = new Insets(1, 2, 1, 2);
            setFixedSize(layerVoltageFields[i], voltageField);
            dataPanel.add(layerVoltageFields[i], gbc);
            // The voltage cells stay in the grid even when hidden, so the column positions of the
            // other rows do not change.
            if (mode == XCMode.YIELD_T) {
                layerVoltageLabels[i].setVisible(false);
                layerVoltageFields[i].setVisible(false);
            }

            // Row 2: Layer % / Thruput
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(1, 2, 1, 2);
            dataPanel.add(percentLabel, gbc);

            gbc.gridx = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            setFixedSize(layerPercentFields[i], smallField);
            dataPanel.add(layerPercentFields[i], gbc);

            gbc.gridx = 2;
            gbc.insets = new Insets(1, 12, 1, 2);
            dataPanel.add(thruputLabel, gbc);

            gbc.gridx = 3;
            gbc.insets = new Insets(1, 2, 1, 2);
            setFixedSize(layerThruputFields[i], thruputField);
            dataPanel.add(layerThruputFields[i], gbc);

            // Row 3: MGF Offset / Specific Gravity, aligned with Layer % / Thruput.
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            dataPanel.add(layerOffsetLabels[i], gbc);
            // Visibility follows useLayerOffsets only at creation time. A later change to the flag
            // needs setVisible on these components again.
            layerOffsetLabels[i].setVisible(useLayerOffsets);

            gbc.gridx = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            setFixedSize(layerOffsetFields[i], smallField);
            dataPanel.add(layerOffsetFields[i], gbc);
            layerOffsetFields[i].setVisible(useLayerOffsets);

            gbc.gridx = 2;
            gbc.insets = new Insets(1, 12, 1, 2);
            dataPanel.add(layerSGLabels[i], gbc);

            gbc.gridx = 3;
            gbc.insets = new Insets(1, 2, 1, 2);
            setFixedSize(layerSGFields[i], sgField);
            dataPanel.add(layerSGFields[i], gbc);

            contentPanel.add(iconPanel, BorderLayout.WEST);
            contentPanel.add(dataPanel, BorderLayout.CENTER);

            devicePanels[i].add(layerTitleBars[i], BorderLayout.NORTH);
            devicePanels[i].add(contentPanel, BorderLayout.CENTER);

            // Route mouse events from the panel components to this screen
            layerTitleBars[i].addMouseListener(this);
            titleBarLeft.addMouseListener(this);
            titleBarRight.addMouseListener(this);
            layerIDLabels[i].addMouseListener(this);
            layerIDFields[i].addMouseListener(this);
            descriptionLabel[i].addMouseListener(this);
            layerAlarmLabels[i].addMouseListener(this);
            layerIcons[i].addMouseListener(this);
            layerPercentTargetFields[i].addMouseListener(this);
            layerVoltageFields[i].addMouseListener(this);
            layerThruputFields[i].addMouseListener(this);
            layerSGFields[i].addMouseListener(this);
            layerOffsetFields[i].addMouseListener(this);
        }

        // Arrange all blender panels vertically in one column; the drawing
        // canvas gets the column beside it and takes the extra width.
        panel4Blenders = new JPanel(new GridBagLayout());
        panel4Blenders.setOpaque(false);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE; // keep natural device-panel height
        gbc.weightx = 0.0;
        // The extra height is shared between rows, while fill NONE keeps each device panel at its
        // natural height.
        gbc.weighty = 1.0;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        for (int i = 0; i < devices; i++) {
            gbc.gridy = i;
            panel4Blenders.add(devicePanels[i], gbc);
        }

        GridBagConstraints gbcMain = new GridBagConstraints();
        gbcMain.anchor = GridBagConstraints.WEST;
        gbcMain.fill = GridBagConstraints.VERTICAL;
        gbcMain.gridx = 0;
        gbcMain.gridy = 0;
        gbcMain.gridwidth = 1;
        gbcMain.weightx = 0.0;
        gbcMain.weighty = 0.0;
        // The device column spans every row of the content pane. The canvas beside it takes all
        // the extra width.
        gbcMain.gridheight = GridBagConstraints.REMAINDER;
        this.getContentPane().add(panel4Blenders, gbcMain);
        // The canvas is built after the device panels are filled, and it receives the same array.
        canvas = new DNSCanvas(devicePanels, imageLabel);
        gbcMain.fill = GridBagConstraints.BOTH;
        gbcMain.gridx = 1;
        gbcMain.gridy = 0;
        gbcMain.gridwidth = 1;
        gbcMain.weightx = 1.0;
        gbcMain.weighty = 0.0;
        this.getContentPane().add(canvas, gbcMain);

    }

    /** Pins a component to an exact pixel size through all Swing size hints. */
    private static void setFixedSize(JComponent component, Dimension size) {
        component.setPreferredSize(size);
        component.setMinimumSize(size);
        component.setMaximumSize(size);
    }

    /**
     * Loads the LIW icon for the device panels, scaled to a square of the
     * given size (45 pixels if the size is not positive).
     */
    private ImageIcon loadLiwIcon(int size) {
        URL url = getClass().getResource("/icons/liw-icon.png");
        // A missing resource gives an empty icon with no size.
        if (url == null) {
            // Missing icon resource: use an empty icon.
            return new ImageIcon();
        }
        try {
            BufferedImage image = ImageIO.read(url);
            // ImageIO returns null when no reader handles the format. ImageIcon then loads the URL
            // through the Toolkit instead.
            if (image == null)
                return new ImageIcon(url); // still let Toolkit try
            // A size of zero or less falls back to a 45-pixel square.
            int dimension = size > 0 ? size : 45;
            if (image.getWidth() == dimension && image.getHeight() == dimension)
                return new ImageIcon(image);
            // Scales to a square without keeping the aspect ratio.
            BufferedImage scaled = new BufferedImage(dimension, dimension, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(image, 0, 0, dimension, dimension, null);
            } finally {
                graphics.dispose();
            }
            return new ImageIcon(scaled);
        } catch (IOException exception) {
            // A read failure falls back to loading the URL directly, unscaled.
            return new ImageIcon(url);
        }
    }

    /**
     * Puts a description in a fixed-width title-bar cell, truncated with an
     * ellipsis when it is too wide; the full text goes to the tooltip.
     */
    private void setLayerDescription(int layerIndex, String description) {
        // Out-of-range or unbuilt layers are ignored silently.
        if (descriptionLabel == null || layerIndex < 0 || layerIndex >= descriptionLabel.length
                || descriptionLabel[layerIndex] == null)
            return;
        String text = description == null ? "" : description;
        // An empty description removes the tooltip instead of showing a blank one.
        descriptionLabel[layerIndex].setToolTipText(text.isEmpty() ? null : text);
        FontMetrics metrics = descriptionLabel[layerIndex].getFontMetrics(descriptionLabel[layerIndex].getFont());
        // Falls back to the same sample-text width when createDevicePanels has not set
        // titleDescWidth yet.
        int width = titleDescWidth > 0 ? titleDescWidth : metrics.stringWidth("Use this panel as an example") + 4;
        if (metrics.stringWidth(text) <= width) {
            descriptionLabel[layerIndex].setText(text);
            return;
        }
        // Keep the beginning of the name and make truncation visible.
        String suffix = "...";
        int ellipsis = metrics.stringWidth(suffix);
        int low = 0;
        int high = text.length();
        while (low < high) {
            // Binary search for the longest prefix that still fits together with the ellipsis. The
            // mid point rounds up so that `low = mid` always moves forward and the loop ends. If
            // no prefix fits, low stays 0 and only "..." is shown. Example: if prefixes up to 6
            // characters fit, the text becomes the first 6 characters plus "...".
            int mid = (low + high + 1) / 2;
            if (metrics.stringWidth(text.substring(0, mid)) + ellipsis <= width)
                low = mid;
            else
                high = mid - 1;
        }
        descriptionLabel[layerIndex].setText(text.substring(0, low) + suffix);
    }

    /** Uses borderless fields as clickable text in the fixed title-bar cells. */
    private void styleTitleBarField(XCField field) {
        // Not opaque, so the title bar color shows through. The background is still set so it
        // matches the bar.
        field.setOpaque(false);
        field.setBorder(null);
        field.setForeground(Color.WHITE);
        field.setBackground(TITLE_BAR_BLUE);
        field.setFont(G2Prefs.LABEL_FONT);
        field.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /** Recolors a layer's title bar together with its layer ID and description fields. */
    void setLayerTitleBarColor(int layerIndex, Color background) {
        // A null color or an unbuilt layer is ignored. layerIDFields and descriptionLabel must be
        // at least as long as layerTitleBars.
        if (layerIndex < 0 || layerTitleBars == null || layerIndex >= layerTitleBars.length ||
                layerTitleBars[layerIndex] == null || background == null)
            return;
        layerTitleBars[layerIndex].setBackground(background);
        if (layerIDFields[layerIndex] != null)
            layerIDFields[layerIndex].setBackground(background);
        if (descriptionLabel[layerIndex] != null)
            descriptionLabel[layerIndex].setBackground(background);
        layerTitleBars[layerIndex].repaint();
    }

    private ImageIcon createAlarmBellIcon(boolean hasAlarm) {
        // Smaller icon size
        BufferedImage img = new BufferedImage(20, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Background (blue to match title bar)
            g.setColor(TITLE_BAR_BLUE);
            g.fillRect(0, 0, 20, 16);

            // Border
            g.setColor(Color.BLACK);
            // drawRect covers width + 1 pixels, so 19 x 15 outlines exactly the 20 x 16 image.
            g.drawRect(0, 0, 19, 15);

            // Bell (smaller)
            g.setColor(hasAlarm ? Color.RED : Color.WHITE);
            // Bell top
            g.fillOval(Math.round((float) 8.5), 2, 3, 3);
            // Bell body
            GeneralPath bell = new GeneralPath();
            bell.moveTo((float) 7.5, (float) 4.5);
            bell.curveTo((float) 4.5, (float) 6.5, (float) 3.5, (float) 9.5, (float) 3, (float) 11.5);
            bell.lineTo(17, (float) 11.5);
            bell.curveTo((float) 16.5, (float) 9.5, (float) 15.5, (float) 6.5, (float) 12.5, (float) 4.5);
            bell.closePath();
            g.fill(bell);
            // Base
            g.fillRoundRect(Math.round((float) 2.5), 11, 15, 2, 2, 2);
            // Clapper
            g.fillOval(Math.round((float) 8.5), 12, 3, 3);

            // Sound waves if alarm
            if (hasAlarm) {
                g.setStroke(new BasicStroke((float) 1.2));
                // The left wave runs from 100 to 180 degrees and the right one from 0 to 80, so
                // the two arcs mirror each other.
                g.draw(new Arc2D.Float((float) 0.5, (float) 3.5, 5, 7, 100, 80, Arc2D.OPEN));
                g.draw(new Arc2D.Float((float) 14.5, (float) 3.5, 5, 7, 0, 80, Arc2D.OPEN));
            }
        } finally {
            g.dispose();
        }
        return new ImageIcon(img);
    }

}
