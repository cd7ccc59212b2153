/*
 * Internal frame that lists the blenders the server reports as not disabled in a Plant Overview
 * table, with a lower area for the selected blender's metrics tables and its past-24-hour activity
 * and alarm histories. setRemoteServer builds the table through initTables, which queries the
 * blenders and feeds each one to addBlender. After that, databaseActionPerformed keeps rows
 * current from blender writes, live ShadowBlender updates, activity records and setup changes. The
 * tAndP array, indexed by blender id, ties each id to its table row and to the tag-total snapshots
 * used for usage sums, so every row insert or removal must keep it in step. Picking a blender in
 * the combo box, clicking its row, Refresh, the auto-scan timer and the shared periodic timer lead
 * to loadMetricsScreen and loadHistoryPanels for the selected id.
 */
package dac.screens;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.MaterialType;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.AlarmPanel;
import dac.awt.AlarmStatusCell;
import dac.awt.BaseTable;
import dac.awt.BlenderAlarmPanel;
import dac.awt.CellRenderer;
import dac.awt.DACCell;
import dac.awt.ListItem;
import dac.awt.NoEditTableModel;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.filters.ActivityFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetTotals;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Sleeper;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * The frame is its own listener: mouse releases on the overview table, item events from the combo
 * box, the auto-scan checkbox and its interval list, and the Refresh button's action.
 * databaseActionPerformed receives events once the constructor has registered the frame with
 * G2Client.addDatabaseListener.
 */
public class ViewPlant extends JInternalFrame implements Screen, MouseListener, ItemListener, ActionListener {

    private static final long serialVersionUID = 6821433237349435072L;

    // -- Layout constants ---------------------------------------------------

    private static final int BTAB_COLS = 12;

    /**
     * Model column indices of the Plant Overview table. initTables builds the column names in this
     * order, getBRow builds each row array in this order, and the renderer tests the view column
     * against these values, which holds because header reordering is turned off.
     */
    private static final int BCOL_ID = 0;
    private static final int BCOL_STATE = 1;
    private static final int BCOL_ALARM = 2;
    private static final int BCOL_DESC = 3;
    private static final int BCOL_RECIPE = 4;
    private static final int BCOL_TIME_PERIOD = 5;
    private static final int BCOL_OPERATOR = 6;
    private static final int BCOL_WORK_ORDER = 7;
    private static final int BCOL_LINE = 8;
    /**
     * Columns from BCOL_THRUPUT upward hold DACCell values and are right-aligned by initTables and
     * updateColumnNames. The thruput cell is the one a live update compares with the new steady
     * rate before replacing it.
     */
    private static final int BCOL_THRUPUT = 9;
    private static final int BCOL_THRUPUT_HOUR = 10;
    private static final int BCOL_TOTAL_USAGE = 11;

    /**
     * Width given to a blender id in the combo box's ListItems; getMachineIdAt parses at most this
     * many leading characters of an entry that is not a ListItem.
     */
    private static final int LENID = 5;

    /**
     * Sizes of the two metrics tables: tab1 has one row per entry of tagList, tab2 one row per
     * material slot (12). The MAX_COL values are column counts that include the label column 0,
     * which clearTable never blanks.
     */
    private static final int T1ROWS = 6;
    private static final int T2ROWS = 12;
    private static final int T1_MIN_COL = 1;
    private static final int T1_MAX_COL = 5;
    private static final int T2_MIN_COL = 1;
    private static final int T2_MAX_COL = 7;

    private static final Font PLANT_TABLE_FONT = new Font("SansSerif", Font.PLAIN, 14);
    private static final Font PLANT_STATE_FONT = new Font("SansSerif", Font.BOLD, 14);

    private static final Font PLANT_HEADER_FONT = new Font("SansSerif", Font.BOLD, 14);
    private static final Font SECTION_LABEL_FONT = new Font("SansSerif", Font.BOLD, 16);
    private static final Font METRICS_LABEL_FONT = new Font("SansSerif", Font.BOLD, 14);

    private static final Color STATE_ONLINE = Color.GREEN;
    private static final Color STATE_OFFLINE = Color.decode("#DC143C"); // crimson

    private static final Color SELECTION_YELLOW = Color.decode("#FFFF80");

    private static final Color ALARM_ACTIVE_BG = Color.decode("#FF0000");

    private static final Color ALARM_SILENCED_BG = Color.decode("#FFFF00");

    /**
     * Action command of the Refresh button; actionPerformed reacts to no other command.
     */
    private static final String REFRESH = "refresh";

    /** Converts native weight units to Kg units. */
    public static final double FACTOR = 0.0001;

    /**
     * Passed to JTable.sizeColumnsToFit, where -1 means no single column is being resized, so the
     * width change is spread over all columns.
     */
    private static final int ABSENT = -1;

    // -- Instance state ------------------------------------------------------

    private boolean colorRow;
    /**
     * Weight-unit code taken from the client at construction or from setup key 4 later; it is
     * handed to each DACCell and mapped to labels by getMultiplier and getMetricsMultiplier (codes
     * 1, 2, 3, anything else).
     */
    private int wtUnit;
    /** Converts native (tenths of grams) units to metrics units. */
    private double metricsMultiplier;
    /**
     * Both are set by setRemoteServer. Apart from setRemoteServer itself, only loadHistoryPanels
     * tests remoteServer for null before using it.
     */
    private RemoteClientId clientId;
    private RemoteServer remoteServer;
    /**
     * Unit label placed in the hour-thruput and recipe-total headers; metricsUnitAb is the short
     * label appended to numbers in the metrics panel.
     */
    private String selectedUnit;
    private String metricsUnitAb;

    /**
     * Plant Overview table parts, all recreated by initTables each time a server is set.
     * bColumnNames doubles as the column identifiers, so every bTable.getColumn lookup by name
     * relies on these names being distinct.
     */
    private JTable bTable;
    private NoEditTableModel bTableModel;
    private JScrollPane bScrollPane;
    private PlantBCellRenderer bCellRenderer;
    private String[] bColumnNames;

    private JButton refreshButton;

    /** Renders the state and alarm columns of the Plant Overview table in color. */
    private class PlantBCellRenderer extends CellRenderer {
        PlantBCellRenderer(int columns) {
            super(columns);
            setCellFont(PLANT_TABLE_FONT);
        }

        /**
         * Selection is read from table.isRowSelected instead of the isSelected argument and passed
         * on to CellRenderer, so coloring follows the table's single selected row whatever cell
         * the event concerns.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            boolean rowSelected = table.isRowSelected(row);
            Component component = super.getTableCellRendererComponent(table, value, rowSelected,
                    hasFocus, row, column);
            // The state cell is colored by its text: exactly "ONLINE", as stateText writes it,
            // gives green; any other text, including empty, gives crimson. White bold text is used
            // in both cases.
            if (column == BCOL_STATE && component instanceof JLabel) {
                JLabel label = (JLabel) component;
                String state = value != null ? value.toString() : "";
                label.setBackground("ONLINE".equals(state) ? STATE_ONLINE : STATE_OFFLINE);
                label.setForeground(Color.WHITE);
                label.setFont(PLANT_STATE_FONT);
                label.setText(state);
            } else if (column == BCOL_ALARM && component instanceof JLabel) {
                JLabel label = (JLabel) component;
                String alarmStatus = value != null ? value.toString() : "";
                String display = plantAlarmStatusDisplay(alarmStatus);
                Color alarmBg = plantAlarmStatusBackground(alarmStatus);
                label.setText(display);
                if (alarmBg != null) {
                    label.setBackground(alarmBg);
                    label.setForeground(Color.BLACK);
                    label.setToolTipText(alarmStatus);
                    return component;
                }
                if (rowSelected) {
                    label.setBackground(SELECTION_YELLOW);
                    label.setForeground(Color.BLACK);
                }
            } else if (rowSelected && component instanceof JLabel) {
                JLabel label = (JLabel) component;
                label.setBackground(SELECTION_YELLOW);
                label.setForeground(Color.BLACK);
            }
            // Every other cell gets a tooltip only when its text is too wide for the column.
            if (component instanceof JLabel) {
                setTruncatedCellTooltip((JLabel) component, table, column);
            }
            return component;
        }
    }

    /**
     * Maps raw alarm text to the short cell text. Null or blank gives "", "no alarm" in any letter
     * case is shown trimmed as it came, text containing "silenced" in any case gives "SILENCED",
     * and anything else gives "ALARM". For example " Alarm 3 silenced " becomes "SILENCED" and "No
     * Alarm" stays "No Alarm".
     */
    private static String plantAlarmStatusDisplay(String alarmStatus) {
        if (alarmStatus == null) {
            return "";
        }
        String trimmed = alarmStatus.trim();
        if (trimmed.isEmpty() || "no alarm".equalsIgnoreCase(trimmed)) {
            return trimmed.isEmpty() ? "" : trimmed;
        }
        return trimmed.toLowerCase(Locale.ENGLISH).contains("silenced") ? "SILENCED" : "ALARM";
    }

    /**
     * Same classification as plantAlarmStatusDisplay; a null result tells the renderer to keep its
     * normal colors, while silenced text gets yellow and any other alarm red.
     */
    private static Color plantAlarmStatusBackground(String alarmStatus) {
        if (alarmStatus == null) {
            return null;
        }
        String trimmed = alarmStatus.trim();
        if (trimmed.isEmpty() || "no alarm".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed.toLowerCase(Locale.ENGLISH).contains("silenced")
                ? ALARM_SILENCED_BG
                : ALARM_ACTIVE_BG;
    }

    // -- Totals and pointer tracking per blender --------------------------------

    private class TotalsAndPointers {
        /**
         * Per-blender bookkeeping. enabled gates live ShadowBlender updates in
         * databaseActionPerformed, and getBRow refills the static cells of an entry whose flag is
         * false.
         */
        public boolean enabled = true;
        /**
         * Model row of this blender in the overview table; -1 until getBRow assigns it, and
         * decremented by removeBlenderRow whenever an earlier row is removed.
         */
        int bRow = -1;
        /**
         * Per-slot snapshots of the tag-1 change and log totals, taken when live data is loaded.
         * Recipe usage for a slot is totals[i] - logTagTotal[i] + changeTagTotal[i], e.g. 5000 -
         * 3000 + 200 = 2200 native units. Sized by BTAB_COLS, which equals the 12 material slots.
         */
        final long[] changeTagTotal = new long[BTAB_COLS];
        final long[] logTagTotal = new long[BTAB_COLS];

        /**
         * -1 marks a slot with no snapshot yet; updateUsageStuff leaves such slots out of its sum.
         */
        TotalsAndPointers() {
            for (int i = 0; i < changeTagTotal.length; i++) {
                changeTagTotal[i] = -1;
                logTagTotal[i] = -1;
            }
        }
    }

    /**
     * Indexed directly by blender id, so ids must lie in 0..255; a null entry means the blender
     * has no row. setRemoteServer empties the array before any rebuild.
     */
    private final TotalsAndPointers[] tAndP = new TotalsAndPointers[256];

    // -- Detail panel (right side) components ------------------------------------

    private final JComboBox<Object> machineChoice = new JComboBox<>();
    private JLabel plantOverviewLabel;
    private JCheckBox autoScanCheckBox;
    private JComboBox<String> autoScanInterval;
    /**
     * Non-null only while auto-scan runs; startAutoScanTimer stops any previous timer first, so at
     * most one exists.
     */
    private Timer autoScanTimer;
    /**
     * bTable_Clicked skips cancelling auto-scan while this is true; advanceAutoScanSelection sets
     * it only around its own selection change.
     */
    private boolean autoScanAdvancing;
    private JLabel metricsSectionLabel;
    private JLabel machineIdLabel;
    private JTextField machineDescValue;
    private JLabel thruputLabel;
    private JTextField thruputValue;

    private JTable tab1;
    private JTable tab2;
    private JScrollPane tab1ScrollPane;
    private JScrollPane tab2ScrollPane;
    private JPanel metricsPanel;
    private JPanel activityHistoryPanel;
    private JPanel alarmHistoryPanel;
    private JPanel overviewPanel;
    private JPanel lowerPanel;
    private AlarmPanel activityHistoryLog;
    private BlenderAlarmPanel alarmHistoryLog;

    /**
     * Backing arrays handed to BaseTable. Column 0 holds row labels, tag names for tab1 and slot
     * numbers 1..12 for tab2, which clearTable leaves in place.
     */
    private String[][] tab1Data = new String[T1ROWS][T1_MAX_COL];
    private String[][] tab2Data = new String[T2ROWS][T2_MAX_COL];
    /**
     * Tag number read for each tab1 row, filled by initMetricsTagLabels and walked in order by
     * loadMetricsScreen.
     */
    private final int[] tagList = new int[T1ROWS];

    /**
     * English formatter with exactly two decimals, used for usage and rate cells in the metrics
     * tables.
     */
    private NumberFormat nf2;
    /**
     * Serializes loadMetricsScreen, which is reached from the periodic timer, item events,
     * database callbacks and Refresh.
     */
    private final Object metricsLock = new Object();
    /**
     * Set at the end of initMetricsTables; clearMetricsDisplay touches tab1 and tab2 only once it
     * is true.
     */
    private boolean metricsInitialized;

    /**
     * Unit fields are set first, so wtUnit, selectedUnit, metricsMultiplier and metricsUnitAb hold
     * values before any table or text uses them. The blender table itself is not built here;
     * setRemoteServer builds it through initTables.
     */
    ViewPlant(String title) {
        super(title, true, true, true, true);
        getMultiplier(G2Client.get().getWeightUnit());
        getMetricsMultiplier(G2Client.get().getWeightUnit());

        nf2 = NumberFormat.getInstance(Locale.ENGLISH);
        nf2.setMinimumFractionDigits(2);
        nf2.setMaximumFractionDigits(2);

        // Tab1 row labels and tagList are filled before initMetricsTables wraps tab1Data in its
        // table model.
        initMetricsTagLabels();

        // Colors are read for setup keys 2000046 and 2000053, paired with SetupData.PLANT_BG and
        // PLANT_FG; databaseActionPerformed watches the same two keys to repaint later.
        Color[] setupColors = G2Client.get().getColors(
                new int[] { 2000046, 2000053 },
                new int[] { SetupData.PLANT_BG, SetupData.PLANT_FG });
        getContentPane().setBackground(setupColors[0]);
        getContentPane().setForeground(setupColors[1]);
        getContentPane().setLayout(new BorderLayout(0, 0));

        plantOverviewLabel = new JLabel(getMsg("Plant Overview"));
        plantOverviewLabel.setFont(SECTION_LABEL_FONT);

        metricsSectionLabel = new JLabel(getMsg("Machine Profile"));
        metricsSectionLabel.setFont(SECTION_LABEL_FONT);

        machineIdLabel = new JLabel(getMsg("Machine ID"));
        machineIdLabel.setFont(METRICS_LABEL_FONT);

        thruputLabel = new JLabel(getBlenderMsg("Average Thruput"));
        thruputLabel.setFont(METRICS_LABEL_FONT);

        thruputValue = new JTextField();
        thruputValue.setEditable(false);
        thruputValue.setHorizontalAlignment(SwingConstants.RIGHT);
        thruputValue.setMinimumSize(new Dimension(120, 27));
        thruputValue.setPreferredSize(new Dimension(120, 27));
        thruputValue.setFont(METRICS_LABEL_FONT);
        thruputValue.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));

        machineChoice.setFont(METRICS_LABEL_FONT);
        // The combo is wide enough for a padded three-digit id of LENID characters plus six space
        // widths and 24 pixels. The description field is four times that width, and both are at
        // least 27 pixels high.
        FontMetrics metricsFontMetrics = machineChoice.getFontMetrics(METRICS_LABEL_FONT);
        int machineComboWidth = metricsFontMetrics.stringWidth(Util.pad(999, LENID))
                + metricsFontMetrics.charWidth(' ') * 6 + 24;
        int machineComboHeight = Math.max(27, machineChoice.getPreferredSize().height);
        Dimension machineComboSize = new Dimension(machineComboWidth, machineComboHeight);
        machineChoice.setMinimumSize(machineComboSize);
        machineChoice.setPreferredSize(machineComboSize);

        machineDescValue = new JTextField();
        machineDescValue.setEditable(false);
        machineDescValue.setHorizontalAlignment(SwingConstants.LEFT);
        Dimension machineDescSize = new Dimension(machineComboWidth * 4, machineComboHeight);
        machineDescValue.setMinimumSize(machineDescSize);
        machineDescValue.setPreferredSize(machineDescSize);
        machineDescValue.setFont(METRICS_LABEL_FONT);
        machineDescValue.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));

        // Builds tab1, tab2 and their scroll panes, which the metricsPanel layout below places.
        initMetricsTables();

        refreshButton = new JButton(getMsg("Refresh"));
        refreshButton.setFont(G2Prefs.BUTTON_FONT);
        refreshButton.setActionCommand(REFRESH);
        refreshButton.addActionListener(this);

        // One row of six cells: id label, combo, description, a filler that takes all spare width,
        // then the thruput label and value pushed to the right edge.
        JPanel machineRow = new JPanel(new GridBagLayout());
        machineRow.setOpaque(false);
        GridBagConstraints rowConstraints = new GridBagConstraints();
        rowConstraints.gridy = 0;
        rowConstraints.weighty = 0;
        rowConstraints.gridx = 0;
        rowConstraints.weightx = 0;
        rowConstraints.anchor = GridBagConstraints.WEST;
        rowConstraints.fill = GridBagConstraints.NONE;
        rowConstraints.insets = new Insets(0, 0, 0, 0);
        machineRow.add(machineIdLabel, rowConstraints);

        rowConstraints.gridx = 1;
        rowConstraints.anchor = GridBagConstraints.WEST;
        rowConstraints.insets = new Insets(0, 5, 0, 0);
        machineRow.add(machineChoice, rowConstraints);

        rowConstraints.gridx = 2;
        rowConstraints.anchor = GridBagConstraints.WEST;
        rowConstraints.insets = new Insets(0, 5, 0, 0);
        machineRow.add(machineDescValue, rowConstraints);

        rowConstraints.gridx = 3;
        rowConstraints.weightx = 1;
        rowConstraints.fill = GridBagConstraints.HORIZONTAL;
        rowConstraints.insets = new Insets(0, 0, 0, 0);
        JPanel rowFiller = new JPanel();
        rowFiller.setOpaque(false);
        machineRow.add(rowFiller, rowConstraints);

        rowConstraints.gridx = 4;
        rowConstraints.weightx = 0;
        rowConstraints.anchor = GridBagConstraints.EAST;
        rowConstraints.fill = GridBagConstraints.NONE;
        rowConstraints.insets = new Insets(0, 10, 0, 0);
        machineRow.add(thruputLabel, rowConstraints);

        rowConstraints.gridx = 5;
        rowConstraints.anchor = GridBagConstraints.EAST;
        rowConstraints.insets = new Insets(0, 5, 0, 0);
        machineRow.add(thruputValue, rowConstraints);

        // Stacked top to bottom: section title, machine row, then tab1 and tab2, which share extra
        // height in a 35/65 split.
        metricsPanel = new JPanel(new GridBagLayout());
        metricsPanel.setOpaque(false);
        GridBagConstraints metricsConstraints = new GridBagConstraints();
        metricsConstraints.gridx = 0;
        metricsConstraints.gridy = 0;
        metricsConstraints.weightx = 1;
        metricsConstraints.weighty = 0;
        metricsConstraints.anchor = GridBagConstraints.WEST;
        metricsConstraints.fill = GridBagConstraints.NONE;
        metricsConstraints.insets = new Insets(0, 0, 0, 0);
        metricsPanel.add(metricsSectionLabel, metricsConstraints);

        metricsConstraints = new GridBagConstraints();
        metricsConstraints.gridx = 0;
        metricsConstraints.gridy = 1;
        metricsConstraints.weightx = 1;
        metricsConstraints.weighty = 0;
        metricsConstraints.anchor = GridBagConstraints.WEST;
        metricsConstraints.fill = GridBagConstraints.HORIZONTAL;
        metricsConstraints.insets = new Insets(5, 0, 0, 0);
        metricsPanel.add(machineRow, metricsConstraints);

        metricsConstraints = new GridBagConstraints();
        metricsConstraints.gridx = 0;
        metricsConstraints.gridy = 2;
        metricsConstraints.weightx = 1;
        metricsConstraints.weighty = 0.35;
        metricsConstraints.anchor = GridBagConstraints.NORTHWEST;
        metricsConstraints.fill = GridBagConstraints.BOTH;
        metricsConstraints.insets = new Insets(5, 0, 0, 0);
        metricsPanel.add(tab1ScrollPane, metricsConstraints);

        metricsConstraints = new GridBagConstraints();
        metricsConstraints.gridx = 0;
        metricsConstraints.gridy = 3;
        metricsConstraints.weightx = 1;
        metricsConstraints.weighty = 0.65;
        metricsConstraints.anchor = GridBagConstraints.NORTHWEST;
        metricsConstraints.fill = GridBagConstraints.BOTH;
        metricsConstraints.insets = new Insets(5, 0, 0, 0);
        metricsPanel.add(tab2ScrollPane, metricsConstraints);

        JLabel activityHistoryTitle = new JLabel(getMsg("Activity History (past 24 hours)"));
        activityHistoryTitle.setFont(SECTION_LABEL_FONT);
        JLabel alarmHistoryTitle = new JLabel(getMsg("Alarm History (past 24 hours)"));
        alarmHistoryTitle.setFont(SECTION_LABEL_FONT);

        // Activity log columns are Date and Message at 180 and 400 pixels; the alarm log adds a
        // Status column at index 1, centered below.
        activityHistoryLog = new AlarmPanel(
                new String[] { getMsg("Date"), getMsg("Message") },
                new int[] { 180, 400 });
        activityHistoryLog.setBackgroundColors(getContentPane().getBackground());
        activityHistoryLog.setColumnsFillWidth(false);

        alarmHistoryLog = new BlenderAlarmPanel(
                new String[] { getMsg("Date"), getMsg("Status"), getMsg("Message") },
                new int[] { 180, 120, 400 });
        alarmHistoryLog.setBackgroundColors(getContentPane().getBackground());
        alarmHistoryLog.setAlignmentAtCenter(1);
        alarmHistoryLog.setColumnsFillWidth(false);

        activityHistoryPanel = new JPanel(new GridBagLayout());
        activityHistoryPanel.setOpaque(false);
        GridBagConstraints activityConstraints = new GridBagConstraints();
        activityConstraints.gridx = 0;
        activityConstraints.gridy = 0;
        activityConstraints.weightx = 1;
        activityConstraints.weighty = 0;
        activityConstraints.anchor = GridBagConstraints.WEST;
        activityConstraints.fill = GridBagConstraints.NONE;
        activityConstraints.insets = new Insets(0, 0, 0, 0);
        activityHistoryPanel.add(activityHistoryTitle, activityConstraints);

        activityConstraints = new GridBagConstraints();
        activityConstraints.gridx = 0;
        activityConstraints.gridy = 1;
        activityConstraints.weightx = 1;
        activityConstraints.weighty = 1;
        activityConstraints.anchor = GridBagConstraints.NORTHWEST;
        activityConstraints.fill = GridBagConstraints.BOTH;
        activityConstraints.insets = new Insets(5, 0, 0, 0);
        activityHistoryPanel.add(activityHistoryLog, activityConstraints);

        alarmHistoryPanel = new JPanel(new GridBagLayout());
        alarmHistoryPanel.setOpaque(false);
        GridBagConstraints alarmConstraints = new GridBagConstraints();
        alarmConstraints.gridx = 0;
        alarmConstraints.gridy = 0;
        alarmConstraints.weightx = 1;
        alarmConstraints.weighty = 0;
        alarmConstraints.anchor = GridBagConstraints.WEST;
        alarmConstraints.fill = GridBagConstraints.NONE;
        alarmConstraints.insets = new Insets(0, 0, 0, 0);
        alarmHistoryPanel.add(alarmHistoryTitle, alarmConstraints);

        alarmConstraints = new GridBagConstraints();
        alarmConstraints.gridx = 0;
        alarmConstraints.gridy = 1;
        alarmConstraints.weightx = 1;
        alarmConstraints.weighty = 1;
        alarmConstraints.anchor = GridBagConstraints.NORTHWEST;
        alarmConstraints.fill = GridBagConstraints.BOTH;
        alarmConstraints.insets = new Insets(5, 0, 0, 0);
        alarmHistoryPanel.add(alarmHistoryLog, alarmConstraints);

        // Sits north in the content pane; initTables later puts the blender scroll pane in its
        // center, and constrainPlantOverviewHeight caps its height.
        overviewPanel = new JPanel(new BorderLayout(0, 5));
        overviewPanel.setOpaque(false);
        overviewPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        autoScanCheckBox = new JCheckBox(getMsg("Auto-Scan"));
        autoScanCheckBox.setOpaque(false);
        autoScanCheckBox.setFont(METRICS_LABEL_FONT);
        autoScanCheckBox.addItemListener(this);

        // Entry order must match getAutoScanDelayMs: index 0 is 30 000 ms, 1 is 60 000 ms, 2 is
        // 300 000 ms.
        autoScanInterval = new JComboBox<>(new String[] {
                getMsg("30 seconds"),
                getMsg("1 minute"),
                getMsg("5 minutes")
        });
        autoScanInterval.setFont(METRICS_LABEL_FONT);
        autoScanInterval.setSelectedIndex(0);
        autoScanInterval.addItemListener(this);

        JPanel autoScanPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        autoScanPanel.setOpaque(false);
        autoScanPanel.add(autoScanCheckBox);
        autoScanPanel.add(autoScanInterval);

        JPanel overviewHeader = new JPanel(new BorderLayout());
        overviewHeader.setOpaque(false);
        overviewHeader.add(plantOverviewLabel, BorderLayout.WEST);
        overviewHeader.add(autoScanPanel, BorderLayout.EAST);
        overviewPanel.add(overviewHeader, BorderLayout.NORTH);

        lowerPanel = new JPanel(new GridBagLayout());
        lowerPanel.setOpaque(false);
        lowerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        // Zero preferred and minimum sizes let GridBagLayout divide lowerPanel by the weights 0.5,
        // 0.25 and 0.25 alone, since all of its width then counts as extra space.
        Dimension zeroLowerPanelSize = new Dimension(0, 0);
        metricsPanel.setMinimumSize(zeroLowerPanelSize);
        metricsPanel.setPreferredSize(zeroLowerPanelSize);
        activityHistoryPanel.setMinimumSize(zeroLowerPanelSize);
        activityHistoryPanel.setPreferredSize(zeroLowerPanelSize);
        alarmHistoryPanel.setMinimumSize(zeroLowerPanelSize);
        alarmHistoryPanel.setPreferredSize(zeroLowerPanelSize);

        GridBagConstraints sectionConstraints = new GridBagConstraints();
        sectionConstraints.gridy = 0;
        sectionConstraints.weighty = 1;
        sectionConstraints.fill = GridBagConstraints.BOTH;
        sectionConstraints.anchor = GridBagConstraints.NORTHWEST;

        sectionConstraints.gridx = 0;
        sectionConstraints.weightx = 0.5;
        sectionConstraints.insets = new Insets(0, 0, 0, 5);
        lowerPanel.add(metricsPanel, sectionConstraints);

        sectionConstraints.gridx = 1;
        sectionConstraints.weightx = 0.25;
        sectionConstraints.insets = new Insets(0, 5, 0, 5);
        lowerPanel.add(activityHistoryPanel, sectionConstraints);

        sectionConstraints.gridx = 2;
        sectionConstraints.weightx = 0.25;
        sectionConstraints.insets = new Insets(0, 5, 0, 0);
        lowerPanel.add(alarmHistoryPanel, sectionConstraints);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        buttonPanel.setOpaque(false);
        buttonPanel.add(refreshButton);

        getContentPane().add(overviewPanel, BorderLayout.NORTH);
        getContentPane().add(lowerPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // The combo listener is attached only after layout; clearMetricsDisplay then resets the
        // panel with the listener briefly removed.
        machineChoice.addItemListener(this);
        clearMetricsDisplay();

        // Every resize recomputes the overview's share of the height; constrainPlantOverviewHeight
        // returns early until initTables has built the table.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                constrainPlantOverviewHeight();
                revalidate();
            }
        });

        // Registers for database events, which arrive in databaseActionPerformed.
        G2Client.get().addDatabaseListener(this);

        // Shared periodic timer. Its alarm moves the work onto the Swing thread, then reloads the
        // metrics (cause 1) and histories of the selected blender, if one is selected, and
        // repaints.
        G2Client.setTimer(new Sleeper() {
            @Override
            public void alarm() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (machineChoice.getSelectedIndex() > 0) {
                            short machineId = getSelectedMachineId();
                            loadMetricsScreen(1, machineId);
                            loadHistoryPanels(machineId);
                        }
                        repaint();
                    }
                });
            }
        }, 60);

        // Closing the frame stops the auto-scan Swing timer so it stops advancing the selection.
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                stopAutoScanTimer();
            }
        });
    }

    /**
     * Tab1 row i shows tag tagList[i], so rows 0..5 read tags 1, 2, 3, 4, 6 and 7. Labels are
     * padded to 13 characters, and row 3 stays blank until initTables learns whether the line
     * recipe setting is on.
     */
    private void initMetricsTagLabels() {
        tab1Data[0][0] = Util.pad(getBlenderMsg("Recipe"), 13);
        tab1Data[1][0] = Util.pad(getBlenderMsg("Operator"), 13);
        tab1Data[2][0] = Util.pad(getBlenderMsg("Work Order"), 13);
        tab1Data[3][0] = Util.pad("", 13); // line recipe label is set in initTables
        tab1Data[4][0] = Util.pad(getBlenderMsg("RetrievalTime"), 13);
        tab1Data[5][0] = Util.pad(getBlenderMsg("Daily"), 13);

        tagList[0] = 1;
        tagList[1] = 2;
        tagList[2] = 3;
        tagList[3] = 4;
        tagList[4] = 6;
        tagList[5] = 7;
    }

    /**
     * Both tables start disabled with row and cell selection off. Each column gets its own
     * DefaultTableCellRenderer so the label columns can be gray and left or centered while value
     * columns align right.
     */
    private void initMetricsTables() {
        String[] tab1Headers = new String[T1_MAX_COL];
        tab1Headers[0] = ""; // Blank header for the row label column
        tab1Headers[1] = getBlenderMsg("Name");
        tab1Headers[2] = getBlenderMsg("Usage");
        tab1Headers[3] = getBlenderMsg("Time Period");
        tab1Headers[4] = getBlenderMsg("Average Thruput");
        tab1 = new JTable(new BaseTable(tab1Data, tab1Headers));
        tab1.setEnabled(false);
        tab1ScrollPane = new JScrollPane(tab1);

        // Slot numbers 1 to 12 in column 0 match the j + 1 that loadMetricsScreen writes for each
        // material slot.
        for (int i = 0; i < T2ROWS; i++) {
            tab2Data[i][0] = String.valueOf(i + 1);
        }
        String[] tab2Headers = new String[T2_MAX_COL];
        tab2Headers[0] = ""; // Blank header for the row label column
        tab2Headers[1] = getMsg("Material");
        tab2Headers[2] = getBlenderMsg("Type");
        tab2Headers[3] = getBlenderMsg("Setting");
        tab2Headers[4] = getBlenderMsg("Usage");
        tab2Headers[5] = getBlenderMsg("Time Period");
        tab2Headers[6] = getBlenderMsg("Average Thruput");
        tab2 = new JTable(new BaseTable(tab2Data, tab2Headers));
        tab2.setEnabled(false);
        tab2ScrollPane = new JScrollPane(tab2);

        DefaultTableCellRenderer tab1Col0 = new DefaultTableCellRenderer(),
                tab1Col1 = new DefaultTableCellRenderer(),
                tab1Col2 = new DefaultTableCellRenderer(),
                tab1Col3 = new DefaultTableCellRenderer(),
                tab1Col4 = new DefaultTableCellRenderer(),
                tab2Col0 = new DefaultTableCellRenderer(),
                tab2Col1 = new DefaultTableCellRenderer(),
                tab2Col2 = new DefaultTableCellRenderer(),
                tab2Col3 = new DefaultTableCellRenderer(),
                tab2Col4 = new DefaultTableCellRenderer(),
                tab2Col5 = new DefaultTableCellRenderer(),
                tab2Col6 = new DefaultTableCellRenderer();

        tab1.setFont(PLANT_TABLE_FONT);
        tab2.setFont(PLANT_TABLE_FONT);
        tab1.getTableHeader().setFont(METRICS_LABEL_FONT);
        tab2.getTableHeader().setFont(METRICS_LABEL_FONT);
        tab1Col0.setFont(PLANT_TABLE_FONT);
        tab1Col1.setFont(PLANT_TABLE_FONT);
        tab1Col2.setFont(PLANT_TABLE_FONT);
        tab1Col3.setFont(PLANT_TABLE_FONT);
        tab1Col4.setFont(PLANT_TABLE_FONT);
        tab2Col0.setFont(PLANT_TABLE_FONT);
        tab2Col1.setFont(PLANT_TABLE_FONT);
        tab2Col2.setFont(PLANT_TABLE_FONT);
        tab2Col3.setFont(PLANT_TABLE_FONT);
        tab2Col4.setFont(PLANT_TABLE_FONT);
        tab2Col5.setFont(PLANT_TABLE_FONT);
        tab2Col6.setFont(PLANT_TABLE_FONT);

        // Highlight the row label columns
        tab1Col0.setBackground(Color.LIGHT_GRAY);
        tab2Col0.setBackground(Color.LIGHT_GRAY);

        // Column alignment
        tab1Col0.setHorizontalAlignment(SwingConstants.LEFT);
        tab1Col1.setHorizontalAlignment(SwingConstants.RIGHT);
        tab1Col2.setHorizontalAlignment(SwingConstants.RIGHT);
        tab1Col3.setHorizontalAlignment(SwingConstants.RIGHT);
        tab1Col4.setHorizontalAlignment(SwingConstants.RIGHT);
        tab2Col0.setHorizontalAlignment(SwingConstants.CENTER);
        tab2Col1.setHorizontalAlignment(SwingConstants.LEFT);
        tab2Col2.setHorizontalAlignment(SwingConstants.RIGHT);
        tab2Col3.setHorizontalAlignment(SwingConstants.RIGHT);
        tab2Col4.setHorizontalAlignment(SwingConstants.RIGHT);
        tab2Col5.setHorizontalAlignment(SwingConstants.RIGHT);
        tab2Col6.setHorizontalAlignment(SwingConstants.RIGHT);

        tab1.getColumnModel().getColumn(0).setCellRenderer(tab1Col0);
        tab1.getColumnModel().getColumn(1).setCellRenderer(tab1Col1);
        tab1.getColumnModel().getColumn(2).setCellRenderer(tab1Col2);
        tab1.getColumnModel().getColumn(3).setCellRenderer(tab1Col3);
        tab1.getColumnModel().getColumn(4).setCellRenderer(tab1Col4);
        tab2.getColumnModel().getColumn(0).setCellRenderer(tab2Col0);
        tab2.getColumnModel().getColumn(1).setCellRenderer(tab2Col1);
        tab2.getColumnModel().getColumn(2).setCellRenderer(tab2Col2);
        tab2.getColumnModel().getColumn(3).setCellRenderer(tab2Col3);
        tab2.getColumnModel().getColumn(4).setCellRenderer(tab2Col4);
        tab2.getColumnModel().getColumn(5).setCellRenderer(tab2Col5);
        tab2.getColumnModel().getColumn(6).setCellRenderer(tab2Col6);

        tab1.getTableHeader().setReorderingAllowed(false);
        tab2.getTableHeader().setReorderingAllowed(false);
        tab1.getTableHeader().setResizingAllowed(true);
        tab2.getTableHeader().setResizingAllowed(true);
        tab1.setRowSelectionAllowed(false);
        tab2.setRowSelectionAllowed(false);
        tab1.setCellSelectionEnabled(false);
        tab2.setCellSelectionEnabled(false);

        // Viewport heights and pinned column widths are set before the auto-resize mode.
        sizeMetricsTableViewport(tab1, tab1ScrollPane, T1ROWS);
        sizeMetricsTableViewport(tab2, tab2ScrollPane, T2ROWS);
        configureMetricsNarrowColumns();

        tab1.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        tab2.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        Color metricsTableBackground = getContentPane().getBackground();
        tab1ScrollPane.getViewport().setBackground(metricsTableBackground);
        tab2ScrollPane.getViewport().setBackground(metricsTableBackground);

        metricsInitialized = true;
    }

    /**
     * Pins tab2 columns 0, 2 and 3 between their sample text ("12", "Regrind", "Setting") plus two
     * spaces and a maximum 4 pixels wider, so AUTO_RESIZE_ALL_COLUMNS hands spare width to the
     * other columns. Column 3 is measured with the header font. loadMetricsScreen calls this again
     * after setting preferred widths, so these limits win.
     */
    private void configureMetricsNarrowColumns() {
        FontMetrics metrics = tab2.getFontMetrics(PLANT_TABLE_FONT);
        FontMetrics headerMetrics = tab2.getTableHeader().getFontMetrics(METRICS_LABEL_FONT);
        int mat = 4;

        int matNum = metrics.stringWidth("12") + 2 * metrics.charWidth(' ');
        tab2.getColumnModel().getColumn(0).setMinWidth(matNum);
        tab2.getColumnModel().getColumn(0).setPreferredWidth(matNum);
        tab2.getColumnModel().getColumn(0).setMaxWidth(matNum + mat);

        int typeWidth = metrics.stringWidth("Regrind") + 2 * metrics.charWidth(' ');
        tab2.getColumnModel().getColumn(2).setMinWidth(typeWidth);
        tab2.getColumnModel().getColumn(2).setPreferredWidth(typeWidth);
        tab2.getColumnModel().getColumn(2).setMaxWidth(typeWidth + mat);

        int setWidth = headerMetrics.stringWidth("Setting") + 2 * headerMetrics.charWidth(' ');
        tab2.getColumnModel().getColumn(3).setMinWidth(setWidth);
        tab2.getColumnModel().getColumn(3).setPreferredWidth(setWidth);
        tab2.getColumnModel().getColumn(3).setMaxWidth(setWidth + mat);
    }

    /** Grows metrics tables vertically with their data; each table scrolls only if its rows do not fit. */
    private void sizeMetricsTableViewport(JTable table, JScrollPane scrollPane, int rowCount) {
        // Row height is the font height plus 4; the viewport asks for rows × row height + header +
        // 3. Example: a 17-pixel font, a 20-pixel header and 6 rows give 6 × 21 + 20 + 3 = 149
        // pixels.
        table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 4);
        int header = table.getTableHeader().getPreferredSize().height;
        int contentHeight = table.getRowHeight() * rowCount + header + 3;
        table.setPreferredScrollableViewportSize(new Dimension(100, contentHeight));
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setMinimumSize(new Dimension(0, 40));
    }

    /**
     * Desired outer Plant Overview height (~33% of window), with an inner scrollbar
     * when there are too many blenders to show every row.
     */
    private void constrainPlantOverviewHeight() {
        if (overviewPanel == null || bScrollPane == null || bTable == null) {
            return;
        }
        // Falls back to the frame height, then to 600, while the frame has not been laid out yet.
        int contentHeight = getContentPane().getHeight();
        if (contentHeight < 1) {
            contentHeight = getHeight();
        }
        if (contentHeight < 1) {
            contentHeight = 600;
        }

        // Example: 900 pixels of content gives 297; 300 pixels gives 99, raised to the floor of
        // 140; the 600 fallback gives 198.
        int overviewHeight = Math.max(140, contentHeight * 33 / 100);
        overviewPanel.setPreferredSize(new Dimension(100, overviewHeight));
        overviewPanel.setMinimumSize(new Dimension(100, 120));
        overviewPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, overviewHeight));
        bScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        bScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    // -- Blender table management --------------------------------------------------

    private void addBlender(short id, BlenderData d) {
        // Creates or re-enables the row for one blender and fills its live cells. Disabled
        // blenders get nothing. Offline blenders, or ones with a blank tag-1 value, keep zeroed
        // live cells; otherwise settings, steady rate, totals and hour thruput come from the
        // server and the tag-1 snapshots are stored in tAndP for later usage updates.
        if (d.getState() == DeviceState.DISABLED) {
            return;
        }

        // colorRow is shared with updateBlender; it is reset here and set when the server reports
        // a steady rate of -1.
        colorRow = false;
        try {
            getBRow(id, d); // allocates bRow
            refreshBlenderDynamicColumns(id, d); // state, time period and alarm columns
            addMachineChoiceItem(id);
            String recipe = d.getTagValue(1).trim();

            // Offline or recipe-less blenders keep their row and combo entry, but their thruput,
            // hour and total cells are zeroed.
            if (d.getState() != DeviceState.ON_LINE || recipe.isEmpty()) {
                clearBlenderLiveData(id);
                return;
            }

            RemoteGetSettings grs = remoteServer.remoteGetSettings(id);
            MaterialType[] types;
            short[] settings;
            // When the settings call fails, types and settings fall back to the copies in the
            // record passed in.
            if (grs.result) {
                types = grs.types;
                settings = grs.settings;
            } else {
                types = new MaterialType[12];
                settings = new short[12];
                for (int i = 0; i < 12; i++) {
                    types[i] = d.getMatType(i);
                    settings[i] = d.getMatSetting(i);
                }
            }

            remoteServer.getXtCache(id);
            long sRate = remoteServer.getSteadyRate(id);
            // A steady rate of -1 is shown as 0 with a yellow thruput cell.
            if (sRate == -1) {
                colorRow = true;
                sRate = 0;
            }

            RemoteGetTotals rtotals = remoteServer.remoteGetTotals(id);
            long[] totals;
            if (rtotals.result) {
                totals = rtotals.totals;
            } else {
                System.err.println("(ViewPlant:addBlender: Failed to add blender " + id);
                totals = new long[12];
            }

            long calcVal = remoteServer.getCalculatedThruput(id);
            long thisUsage = 0;

            // Only slots with a non-blank material code and a type other than OFF are summed and
            // snapshotted; other slots keep whatever snapshot they had, -1 for a new entry.
            for (int i = 0; i < 12; i++) {
                if (d.getMatCode(i).trim().length() != 0 && types[i] != MaterialType.OFF) {
                    tAndP[id].changeTagTotal[i] = d.getChangeTagTotal(1, i);
                    tAndP[id].logTagTotal[i] = d.getLogTagTotal(1, i);
                    thisUsage += (totals[i] - tAndP[id].logTagTotal[i] + tAndP[id].changeTagTotal[i]);
                }
            }
            int bRow = tAndP[id].bRow;
            bTableModel.setValueAt(new DACCell(sRate, wtUnit), bRow, BCOL_THRUPUT);
            bTableModel.setValueAt(new DACCell(calcVal, wtUnit), bRow, BCOL_THRUPUT_HOUR);
            bTableModel.setValueAt(new DACCell(thisUsage, wtUnit), bRow, BCOL_TOTAL_USAGE);
            refreshBlenderDynamicColumns(id, d);
            if (colorRow) {
                bCellRenderer.setCellColor(BCOL_THRUPUT, bRow, Color.YELLOW);
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    /**
     * rowAtPoint gives -1 below the last row. A user click turns auto-scan off, then selects the
     * blender named in the row's ID cell through the combo box, whose item event loads the
     * metrics.
     */
    private void bTable_Clicked(MouseEvent e) {
        int row = bTable.rowAtPoint(e.getPoint());
        if (row < 0) {
            return;
        }
        if (!autoScanAdvancing) {
            cancelAutoScanFromUser();
        }
        selectMachineById(bTableModel.getValueAt(row, BCOL_ID).toString().trim());
    }

    @Override
    public final void databaseActionPerformed(DatabaseAction e) {
        // Dispatches on the database code, each carrying its own record type: 0 blender records,
        // 14 activity records, 10001 setup records and 123 ShadowBlender live updates; other codes
        // are ignored.
        if (e.getDatabaseCode() == 0) {
            BlenderKey k = (BlenderKey) e.getKey();
            BlenderData d = (BlenderData) e.getData();
            short id = k.getId();

            switch (e.getMethod()) {
                // The row goes before the combo entry; the metrics area is cleared only when the
                // deleted id is the selected one.
                case DELETE:
                    if (tAndP[id] != null) {
                        removeBlenderRow(id);
                    }
                    removeMachineChoiceItem(id);
                    if (machineChoice.getSelectedIndex() > 0 && getSelectedMachineId() == id) {
                        clearMetricsDisplay();
                    }
                    break;

                // A write that disables a blender is handled like a delete; a write for a blender
                // with no row adds it through addBlender, which also covers re-enabling.
                case WRITE:
                    if (d.getState() == DeviceState.DISABLED) {
                        if (tAndP[id] != null) {
                            removeBlenderRow(id);
                        }
                        removeMachineChoiceItem(id);
                        if (machineChoice.getSelectedIndex() > 0 && getSelectedMachineId() == id) {
                            clearMetricsDisplay();
                        }
                        break;
                    }

                    if (tAndP[id] == null) {
                        addBlender(id, d);
                        break;
                    }

                    // The sync rewrites the recipe and state cells, so the live data is refreshed
                    // against what they showed before it.
                    String shownRecipe = (String) bTableModel.getValueAt(tAndP[id].bRow, BCOL_RECIPE);
                    boolean shownOnline = stateText(DeviceState.ON_LINE)
                            .equals(bTableModel.getValueAt(tAndP[id].bRow, BCOL_STATE));
                    syncStaticBlenderData(id, d);
                    updateMachineChoiceDesc(id, d.getDesc().trim());

                    String dbRecipe = d.getTagValue(1).trim();
                    String dbOper;
                    String dbJob;
                    String dbLine;
                    int bRow;

                    if (d.getState() == DeviceState.ON_LINE && dbRecipe.length() != 0) {
                        bRow = tAndP[id].bRow;
                        dbOper = d.getTagValue(2).trim();
                        if (!dbOper.equals(bTableModel.getValueAt(bRow, BCOL_OPERATOR))) {
                            bTableModel.setValueAt(dbOper, bRow, BCOL_OPERATOR);
                        }
                        dbJob = d.getTagValue(3).trim();
                        if (!dbJob.equals(bTableModel.getValueAt(bRow, BCOL_WORK_ORDER))) {
                            bTableModel.setValueAt(dbJob, bRow, BCOL_WORK_ORDER);
                        }
                        dbLine = d.getTagValue(5).trim();
                        if (!dbLine.equals(bTableModel.getValueAt(bRow, BCOL_LINE))) {
                            bTableModel.setValueAt(dbLine, bRow, BCOL_LINE);
                        }
                        // Live data is reloaded through updateBlender only when the recipe changed
                        // or the row did not show ONLINE before this write; otherwise the existing
                        // totals stay.
                        if (!dbRecipe.equals(shownRecipe) || !shownOnline) {
                            updateBlender(id, d);
                        }
                    } else {
                        // Going offline or losing the recipe zeroes the live cells but keeps the
                        // row.
                        clearBlenderLiveData(id);
                    }

                    // If this blender is selected, its metrics reload with cause 2.
                    if (machineChoice.getSelectedIndex() > 0 && getSelectedMachineId() == id) {
                        loadMetricsScreen(2, id);
                    }
                    break;

                default:
                    break;
            }
        } else if (e.getDatabaseCode() == 14) {
            // A new activity record for the selected blender reloads both history panels.
            if (machineChoice.getSelectedIndex() > 0
                    && ((ActivityData) e.getData()).getParty() == getSelectedMachineId()) {
                loadHistoryPanels(getSelectedMachineId());
            }
        } else if (e.getDatabaseCode() == 10001) {
            // Setup updates: key 4 carries the weight unit, and keys 2000046 and 2000053 are the
            // two color keys the constructor read.
            if (e.getMethod().isUpdate()) {
                SetupData d = (SetupData) e.getData();
                int k = ((SetupKey) e.getKey()).getId();

                if (4 == k) {
                    // A new unit recomputes labels and multipliers, renames the three unit-bearing
                    // headers, and passes the new unit code to each DACCell in the three numeric
                    // columns without refetching values. The selected blender's metrics then
                    // reload with cause 2.
                    getMultiplier(d.getInt());
                    getMetricsMultiplier(d.getInt());
                    updateColumnNames();
                    for (int i = 0; i < bTableModel.getRowCount(); i++) {
                        ((DACCell) bTableModel.getValueAt(i, BCOL_THRUPUT)).setWeightUnits(wtUnit);
                        ((DACCell) bTableModel.getValueAt(i, BCOL_THRUPUT_HOUR)).setWeightUnits(wtUnit);
                        ((DACCell) bTableModel.getValueAt(i, BCOL_TOTAL_USAGE)).setWeightUnits(wtUnit);
                    }

                    if (machineChoice.getSelectedIndex() > 0) {
                        loadMetricsScreen(2, getSelectedMachineId());
                    }
                } else if (2000046 == k) {
                    // The background also goes to each viewport and log panel so every table
                    // matches the frame.
                    Color c = new Color(d.getInt());
                    getContentPane().setBackground(c);
                    if (bScrollPane != null) {
                        bScrollPane.getViewport().setBackground(c);
                    }
                    if (tab1ScrollPane != null) {
                        tab1ScrollPane.getViewport().setBackground(c);
                    }
                    if (tab2ScrollPane != null) {
                        tab2ScrollPane.getViewport().setBackground(c);
                    }
                    if (activityHistoryLog != null) {
                        activityHistoryLog.setBackgroundColors(c);
                    }
                    if (alarmHistoryLog != null) {
                        alarmHistoryLog.setBackgroundColors(c);
                    }
                } else if (2000053 == k) {
                    getContentPane().setForeground(new Color(d.getInt()));
                }
            }
        } else if (e.getDatabaseCode() == 123) {
            ShadowBlender sb = (ShadowBlender) e.getData();
            short id = sb.getId();

            // Live updates apply only to rows that exist, are enabled and show a non-blank recipe,
            // so recipe-less blenders keep their zeroed cells.
            if (bTable != null && tAndP[id] != null && tAndP[id].enabled
                    && !((String) bTableModel.getValueAt(tAndP[id].bRow, BCOL_RECIPE)).trim().equals("")) {

                long oldVal, newVal;

                oldVal = ((DACCell) bTableModel.getValueAt(tAndP[id].bRow, BCOL_THRUPUT)).getValue();
                newVal = sb.getSteadyRate();
                // The steady-rate cell is replaced only when the value changed; the hour-thruput
                // cell is replaced on every update.
                if (newVal != oldVal) {
                    updateSRateStuff(id, newVal);
                }

                bTableModel.setValueAt(new DACCell(sb.getCalculatedThruput(), wtUnit), tAndP[id].bRow,
                        BCOL_THRUPUT_HOUR);

                updateBlenderAlarmStatus(id, sb.getAlarm());
                updateUsageStuff(id, sb.getTotals());

                bTable.repaint();
            }

            // The selected blender's thruput box follows every update, even one whose row was
            // skipped above. Rates below 1 show "0"; otherwise the rate is scaled, e.g. 123456 ×
            // 0.0001 in kg mode = 12.3456, shown as "12.3" with the unit label.
            if (machineChoice.getSelectedIndex() > 0) {
                if (getSelectedMachineId() == id) {
                    double d = sb.getSteadyRate();
                    if (d < 1) {
                        thruputValue.setText("0" + " (" + metricsUnitAb + ")");
                    } else {
                        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
                        nf.setMinimumFractionDigits(1);
                        nf.setMaximumFractionDigits(1);
                        d *= metricsMultiplier;
                        thruputValue.setText(nf.format(d).trim() + " (" + metricsUnitAb + ")");
                    }

                    // A change from the last alarm code reloads the histories so the new alarm
                    // appears.
                    if (sb.getAlarm() != sb.getLastAlarm()) {
                        loadHistoryPanels(id);
                    }
                }
            }
        }

    }

    // Removes the blender's row and its tAndP entry, then shifts the later rows up.
    private void removeBlenderRow(short id) {
        if (tAndP[id] == null) {
            return;
        }

        // Example: with rows 0..3, removing row 1 moves the entries at 2 and 3 to 1 and 2, so
        // every bRow still matches its model row.
        int bRow = tAndP[id].bRow;
        bTableModel.removeRow(bRow);
        tAndP[id] = null;

        /* Adjust remaining blender rows */
        for (short i = 0; i < 256; i++) {
            if (tAndP[i] != null && tAndP[i].bRow > bRow) {
                tAndP[i].bRow--;
            }
        }
    }

    /**
     * Rewrites state, description, tag cells, recipe time and alarm for a row that exists, and
     * resets its color and enabled flag; the three numeric columns are left alone. Callers must
     * have a non-null tAndP[id].
     */
    private void syncStaticBlenderData(short id, BlenderData d) {
        int bRow = tAndP[id].bRow;

        bCellRenderer.setRowColor(bRow, Color.WHITE);
        tAndP[id].enabled = true;
        bTableModel.setValueAt(stateText(d.getState()), bRow, BCOL_STATE);
        bTableModel.setValueAt(d.getDesc().trim(), bRow, BCOL_DESC);
        bTableModel.setValueAt(d.getTagValue(1).trim(), bRow, BCOL_RECIPE);
        bTableModel.setValueAt(recipeTimePeriod(d), bRow, BCOL_TIME_PERIOD);
        bTableModel.setValueAt(d.getTagValue(2).trim(), bRow, BCOL_OPERATOR);
        bTableModel.setValueAt(d.getTagValue(3).trim(), bRow, BCOL_WORK_ORDER);
        bTableModel.setValueAt(d.getTagValue(5).trim(), bRow, BCOL_LINE);
        updateBlenderAlarmStatus(id, fetchBlenderAlarm(id));
    }

    /**
     * Zeroes the three numeric cells and returns the thruput cell to white; a blender with no row
     * is ignored.
     */
    private void clearBlenderLiveData(short id) {
        if (tAndP[id] == null) {
            return;
        }
        int bRow = tAndP[id].bRow;
        bTableModel.setValueAt(new DACCell(0L, wtUnit), bRow, BCOL_THRUPUT);
        bTableModel.setValueAt(new DACCell(0L, wtUnit), bRow, BCOL_THRUPUT_HOUR);
        bTableModel.setValueAt(new DACCell(0L, wtUnit), bRow, BCOL_TOTAL_USAGE);
        bCellRenderer.setCellColor(BCOL_THRUPUT, bRow, Color.WHITE);
    }

    /**
     * A new entry is appended, so its bRow is the row count before the add; live columns start as
     * zero DACCells and the alarm column as the "no alarm" text. A disabled entry is re-enabled
     * and its static cells rewritten in place; an enabled entry is left as is.
     */
    private void getBRow(short id, BlenderData d) {
        if (tAndP[id] == null) {
            tAndP[id] = new TotalsAndPointers();
            tAndP[id].enabled = true;
            tAndP[id].bRow = bTableModel.getRowCount();

            Object[] row = new Object[BTAB_COLS];
            row[BCOL_ID] = String.valueOf(id);
            row[BCOL_STATE] = stateText(d.getState());
            row[BCOL_ALARM] = getMsg("no alarm");
            row[BCOL_DESC] = d.getDesc().trim();
            row[BCOL_RECIPE] = d.getTagValue(1).trim();
            row[BCOL_TIME_PERIOD] = recipeTimePeriod(d);
            row[BCOL_OPERATOR] = d.getTagValue(2).trim();
            row[BCOL_WORK_ORDER] = d.getTagValue(3).trim();

            row[BCOL_LINE] = d.getTagValue(5).trim();
            row[BCOL_THRUPUT] = new DACCell(0L, wtUnit);
            row[BCOL_THRUPUT_HOUR] = new DACCell(0L, wtUnit);
            row[BCOL_TOTAL_USAGE] = new DACCell(0L, wtUnit);
            bTableModel.addRow(row);
        } else if (!tAndP[id].enabled) {
            tAndP[id].enabled = true;
            int bRow = tAndP[id].bRow;
            bCellRenderer.setRowColor(bRow, Color.WHITE);

            bTableModel.setValueAt(stateText(d.getState()), bRow, BCOL_STATE);
            bTableModel.setValueAt(d.getDesc().trim(), bRow, BCOL_DESC);
            bTableModel.setValueAt(d.getTagValue(1).trim(), bRow, BCOL_RECIPE);
            bTableModel.setValueAt(recipeTimePeriod(d), bRow, BCOL_TIME_PERIOD);
            bTableModel.setValueAt(d.getTagValue(2).trim(), bRow, BCOL_OPERATOR);
            bTableModel.setValueAt(d.getTagValue(3).trim(), bRow, BCOL_WORK_ORDER);
            bTableModel.setValueAt(d.getTagValue(5).trim(), bRow, BCOL_LINE);
        }
    }

    /**
     * Sets wtUnit and the header unit label only: 1 gives Kg, 2 Oz, 3 Gr and any other code Lb. No
     * multiplier is computed here.
     */
    private void getMultiplier(int weight) {
        this.wtUnit = weight;
        switch (weight) {
            case 1:
                selectedUnit = getMsg("Kg");
                break;
            case 2:
                selectedUnit = getMsg("Oz");
                break;
            case 3:
                selectedUnit = getMsg("Gr");
                break;
            default:
                selectedUnit = getMsg("Lb");
                break;
        }
    }

    /**
     * Sets the factor from native units to the display unit, using the same code mapping as
     * getMultiplier. For 10 000 native units: × 0.0001 = 1 kg, × 0.1 = 1000 g, × 0.0035273961 ≈
     * 35.27 oz, × 0.00022046226 ≈ 2.20 lb.
     */
    private void getMetricsMultiplier(int wtUnit) {
        switch (wtUnit) {
            case 1:
                metricsMultiplier = FACTOR;
                metricsUnitAb = getBlenderMsg("kgs");
                break;
            case 2:
                metricsMultiplier = 0.0035273961;
                metricsUnitAb = getBlenderMsg("ozs");
                break;
            case 3:
                metricsMultiplier = 0.1;
                metricsUnitAb = getBlenderMsg("grs");
                break;
            default:
                metricsMultiplier = 0.00022046226;
                metricsUnitAb = getBlenderMsg("lbs");
                break;
        }
    }

    /**
     * Rebuilds the whole Plant Overview from the server. The line-recipe flag from setup key 16
     * decides tab1's row-3 label and the Line header. The renderer and model exist before columns
     * are added, renderers are attached after the columns exist, and the combo is reset to its
     * placeholder before addBlender starts inserting ids.
     */
    private void initTables() {
        boolean hasLineRecipe = false;

        try {
            SetupKey k = new SetupKey(16);
            SetupData d = new SetupData();
            RemoteRecord r = remoteServer.remoteRequest(clientId, 7, DatabaseMethod.GET, k, d);

            // A failed request or a RemoteException leaves hasLineRecipe false.
            if (r.result == 0) {
                hasLineRecipe = ((SetupData) r.data).getB();
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }

        if (hasLineRecipe) {
            tab1Data[3][0] = Util.pad(getBlenderMsg("Line Recipe"), 13);
        } else {
            tab1Data[3][0] = Util.pad("", 13);
        }

        bColumnNames = new String[BTAB_COLS];
        bColumnNames[BCOL_ID] = getMsg("ID");
        bColumnNames[BCOL_STATE] = getMsg("State");
        bColumnNames[BCOL_ALARM] = getMsg("Alarm Status");
        bColumnNames[BCOL_DESC] = getMsg("Description");
        bColumnNames[BCOL_RECIPE] = getMsg("Recipe");
        bColumnNames[BCOL_TIME_PERIOD] = getMsg("Recipe Run Time");
        bColumnNames[BCOL_OPERATOR] = getMsg("Operator");
        bColumnNames[BCOL_WORK_ORDER] = getMsg("Work Order");

        if (hasLineRecipe) {
            bColumnNames[BCOL_LINE] = getMsg("Line");
        } else {
            // Without the line recipe the Line column stays but has an empty header.
            bColumnNames[BCOL_LINE] = "";
        }
        bColumnNames[BCOL_THRUPUT] = getMsg("SSR");
        bColumnNames[BCOL_THRUPUT_HOUR] = getMsg("Thruput past hour") + " (" + selectedUnit + ")";
        bColumnNames[BCOL_TOTAL_USAGE] = getMsg("Recipe Total") + " (" + selectedUnit + ")";

        bCellRenderer = new PlantBCellRenderer(BTAB_COLS);
        bTableModel = new NoEditTableModel(bCellRenderer);
        bTable = new JTable(bTableModel);
        bScrollPane = new JScrollPane(bTable);
        configurePlantTableFonts(bTable, bCellRenderer);
        bTable.setCellSelectionEnabled(false);
        bTable.setColumnSelectionAllowed(false);
        bTable.setRowSelectionAllowed(true);
        bTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        bTable.setSelectionBackground(SELECTION_YELLOW);
        bTable.setSelectionForeground(Color.BLACK);
        bTable.getTableHeader().setResizingAllowed(true);
        bTable.getTableHeader().setReorderingAllowed(false);

        for (int i = 0; i < BTAB_COLS; i++) {
            bTableModel.addColumn(bColumnNames[i]);
        }

        // Every column shares bCellRenderer, found by its name; columns from BCOL_THRUPUT on are
        // right-aligned.
        for (int i = 0; i < BTAB_COLS; i++) {
            bTable.getColumn(bColumnNames[i]).setCellRenderer(bCellRenderer);
            if (i >= BCOL_THRUPUT) {
                bCellRenderer.setHorizontalAlignment(i, SwingConstants.RIGHT);
            }
        }
        // Center alignment for ID, alarm status, and operator columns
        bCellRenderer.setHorizontalAlignment(BCOL_ID, SwingConstants.CENTER);
        bCellRenderer.setHorizontalAlignment(BCOL_ALARM, SwingConstants.CENTER);
        bCellRenderer.setHorizontalAlignment(BCOL_OPERATOR, SwingConstants.CENTER);
        configureBlenderNarrowColumnWidths();
        configureBlenderTableHeaderTooltips();

        // The new scroll pane takes the center of overviewPanel, replacing any earlier one.
        if (overviewPanel != null) {
            if (bScrollPane.getParent() != null) {
                bScrollPane.getParent().remove(bScrollPane);
            }
            overviewPanel.add(bScrollPane, BorderLayout.CENTER);
        }
        bScrollPane.getViewport().setBackground(getContentPane().getBackground());
        bScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        bScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        bTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        bTable.addMouseListener(this);

        constrainPlantOverviewHeight();

        // The listener is removed while the combo is emptied, so no selection event reaches
        // itemStateChanged.
        synchronized (machineChoice) {
            machineChoice.removeItemListener(this);
            machineChoice.removeAllItems();
            machineChoice.addItem(getBlenderMsg("Select a blender") + " ...");
            machineChoice.addItemListener(this);
        }

        try {
            BlenderKey k = new BlenderKey();
            BlenderData d = new BlenderData();
            // Blenders are fetched with the clause "id > 0" and a count argument of 255; disabled
            // ones get no row.
            QueryResult r = remoteServer.multiRequest(clientId, 0, new GenericFilter(
                    k, d, "id > 0", 255));

            if (r.result == 0) {
                for (G2Record record : r) {
                    BlenderKey rk = (BlenderKey) record.key;
                    BlenderData rd = (BlenderData) record.data;
                    if (rd.getState() != DeviceState.DISABLED) {
                        addBlender(rk.getId(), rd);
                    }
                }
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }

        constrainPlantOverviewHeight();
        revalidate();
    }

    /**
     * For each blender with a row: fetch totals and recompute recipe usage from the stored
     * snapshots, then fetch its record to refresh the recipe time and alarm. A failure for one
     * blender is printed and the loop goes on. Steady rate and hour thruput are not refetched
     * here; the selected blender's metrics reload with cause 4.
     */
    private void refreshButton_Clicked() {
        for (short id = 0; id < 256; id++) {
            if (tAndP[id] != null) {
                try {
                    RemoteGetTotals rtotals = remoteServer.remoteGetTotals(id);
                    if (!rtotals.result) {
                        System.err.println("(ViewPlant:refreshButton_Clicked: Failed to add blender " + id);
                    } else {
                        updateUsageStuff(id, rtotals.totals);
                    }

                    BlenderKey k = new BlenderKey(id);
                    BlenderData d = new BlenderData();
                    RemoteRecord r = remoteServer.remoteRequest(clientId, 0, DatabaseMethod.GET, k, d);

                    if (r.result == 0) {
                        updateBlenderTimePeriod(id, (BlenderData) r.data);
                        updateBlenderAlarmStatus(id, fetchBlenderAlarm(id));
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        }
        if (machineChoice.getSelectedIndex() > 0) {
            short selectedId = getSelectedMachineId();
            loadMetricsScreen(4, selectedId);
            loadHistoryPanels(selectedId);
        }
    }

    @Override
    public final void setRemoteServer(ServerConnection server) {
        // Switches to a new connection, or disconnects when server.server is null. Disconnect
        // stops auto-scan, empties the table and combo, and clears the metrics. Connect drops the
        // old table objects and rebuilds everything through initTables.
        this.clientId = server.clientId;
        this.remoteServer = server.server;

        // The rows' index goes with the rows, with or without a server, so that Refresh finds no
        // row to fetch once they are gone.
        for (int i = 0; i < tAndP.length; i++) {
            tAndP[i] = null;
        }

        if (remoteServer == null) {
            stopAutoScanTimer();
            if (autoScanCheckBox != null) {
                autoScanCheckBox.setSelected(false);
            }
            if (bTableModel != null) {
                bTableModel.setRowCount(0);
            }
            machineChoice.removeAllItems();
            clearMetricsDisplay();
            return;
        }

        // Nulling these lets initTables build fresh ones; the old scroll pane is hidden and taken
        // off its parent first.
        bCellRenderer = null;
        bTableModel = null;

        if (bTable != null) {
            bTable.setVisible(false);
            bTable = null;
        }
        if (bScrollPane != null) {
            bScrollPane.setVisible(false);
            if (bScrollPane.getParent() != null) {
                bScrollPane.getParent().remove(bScrollPane);
            }
            bScrollPane = null;
        }

        initTables();
        if (!bScrollPane.isVisible()) {
            bScrollPane.setVisible(true);
        } else {
            bScrollPane.repaint();
        }
        clearMetricsDisplay();
    }

    /**
     * Only the three unit-bearing names change; the rest of bColumnNames is reused. Narrow widths
     * are applied again because the columns are new.
     */
    private void updateColumnNames() {
        bColumnNames[BCOL_THRUPUT] = getMsg("SSR");
        bColumnNames[BCOL_THRUPUT_HOUR] = getMsg("Thruput past hour") + " (" + selectedUnit + ")";
        bColumnNames[BCOL_TOTAL_USAGE] = getMsg("Recipe Total") + " (" + selectedUnit + ")";
        bTableModel.setColumnIdentifiers(bColumnNames);
        bTable.sizeColumnsToFit(ABSENT);
        configureBlenderNarrowColumnWidths();

        // The new identifiers recreate every column, so each one gets the renderer back.
        for (int i = 0; i < BTAB_COLS; i++) {
            bTable.getColumn(bColumnNames[i]).setCellRenderer(bCellRenderer);
            if (i >= BCOL_THRUPUT) {
                bCellRenderer.setHorizontalAlignment(i, SwingConstants.RIGHT);
            }
        }

        // Center alignment for ID, alarm status, and operator columns
        bCellRenderer.setHorizontalAlignment(BCOL_ID, SwingConstants.CENTER);
        bCellRenderer.setHorizontalAlignment(BCOL_ALARM, SwingConstants.CENTER);
        bCellRenderer.setHorizontalAlignment(BCOL_OPERATOR, SwingConstants.CENTER);
    }

    /**
     * Reloads one row in full for a blender that is online with a recipe: static cells, state,
     * then settings, steady rate, totals, hour thruput, recipe usage and alarm. A failed totals
     * call leaves the fresh zeroed array in use, and the thruput cell returns to white when the
     * rate is valid.
     */
    private void updateBlender(short id, BlenderData d) {
        int bRow = tAndP[id].bRow;

        bCellRenderer.setRowColor(bRow, Color.WHITE);
        bTableModel.setValueAt(d.getDesc().trim(), bRow, BCOL_DESC);
        bTableModel.setValueAt(d.getTagValue(1).trim(), bRow, BCOL_RECIPE);
        bTableModel.setValueAt(recipeTimePeriod(d), bRow, BCOL_TIME_PERIOD);
        bTableModel.setValueAt(d.getTagValue(2).trim(), bRow, BCOL_OPERATOR);
        bTableModel.setValueAt(d.getTagValue(3).trim(), bRow, BCOL_WORK_ORDER);
        bTableModel.setValueAt(d.getTagValue(5).trim(), bRow, BCOL_LINE);
        updateBlenderRowState(id, d.getState());

        colorRow = false;
        try {
            RemoteGetSettings grs = remoteServer.remoteGetSettings(id);
            MaterialType[] types;
            short[] settings;
            if (grs.result) {
                types = grs.types;
                settings = grs.settings;
            } else {
                types = new MaterialType[12];
                settings = new short[12];
                for (int i = 0; i < 12; i++) {
                    types[i] = d.getMatType(i);
                    settings[i] = d.getMatSetting(i);
                }
            }

            long sRate = remoteServer.getSteadyRate(id);
            if (sRate == -1) {
                sRate = 0;
                colorRow = true;
            }

            long[] totals = new long[12];

            RemoteGetTotals rtotals = remoteServer.remoteGetTotals(id);
            if (rtotals.result) {
                totals = rtotals.totals;
            } else {
                System.err.println("(ViewPlant:updateBlender: Failed to update blender " + id);
            }

            long calcVal = remoteServer.getCalculatedThruput(id);
            long thisUsage = 0;
            for (int i = 0; i < 12; i++) {
                // Slots count when hasMatCode is true and the type is not OFF; their tag-1
                // snapshots are refreshed here.
                if (d.hasMatCode(i) && types[i] != MaterialType.OFF) {
                    tAndP[id].changeTagTotal[i] = d.getChangeTagTotal(1, i);
                    tAndP[id].logTagTotal[i] = d.getLogTagTotal(1, i);
                    thisUsage += (totals[i] - tAndP[id].logTagTotal[i] + tAndP[id].changeTagTotal[i]);
                }
            }

            bTableModel.setValueAt(new DACCell(sRate, wtUnit), bRow, BCOL_THRUPUT);
            bTableModel.setValueAt(new DACCell(calcVal, wtUnit), bRow, BCOL_THRUPUT_HOUR);
            bTableModel.setValueAt(new DACCell(thisUsage, wtUnit), bRow, BCOL_TOTAL_USAGE);
            updateBlenderAlarmStatus(id, fetchBlenderAlarm(id));
            if (colorRow) {
                bCellRenderer.setCellColor(BCOL_THRUPUT, bRow, Color.YELLOW);
            } else {
                bCellRenderer.setCellColor(BCOL_THRUPUT, bRow, Color.WHITE);
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    private void updateSRateStuff(short id, long val) {
        // Replaces the cell with a new DACCell in the current unit.
        int bRow = tAndP[id].bRow;
        bTableModel.setValueAt(new DACCell(val, wtUnit), bRow, BCOL_THRUPUT);
    }

    /**
     * Recomputes recipe usage from fresh totals and the snapshots stored by addBlender or
     * updateBlender, leaving out slots still at -1. Example: totals 5000, log 3000, change 200
     * give 2200. Any exception, such as a null tAndP entry, is printed and the cell keeps its old
     * value.
     */
    private void updateUsageStuff(short id, long[] totals) {
        try {
            long thisUsage = 0;
            for (int i = 0; i < 12; i++) {
                if (tAndP[id].logTagTotal[i] != -1) {
                    thisUsage += (totals[i] - tAndP[id].logTagTotal[i] + tAndP[id].changeTagTotal[i]);
                }
            }

            bTableModel.setValueAt(new DACCell(thisUsage, wtUnit), tAndP[id].bRow, BCOL_TOTAL_USAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries after the placeholder are ListItems; other entries are parsed from their first LENID
     * characters. Index 0 holds the placeholder text, so callers check for an index above 0 first.
     */
    private short getMachineIdAt(int index) {
        Object item = machineChoice.getItemAt(index);
        if (item instanceof ListItem) {
            return ((ListItem) item).getId();
        }
        String text = item.toString();
        return Short.parseShort(text.substring(0, Math.min(LENID, text.length())).trim());
    }

    private short getSelectedMachineId() {
        return getMachineIdAt(machineChoice.getSelectedIndex());
    }

    /**
     * Keeps the entries sorted by id after the placeholder, with no duplicates. Example: entries
     * [placeholder, 3, 7] with 7 selected at index 2; inserting 5 at index 2 moves the selection
     * index to 3, still on 7. The listener is off so the insert fires no load.
     */
    private void addMachineChoiceItem(short id) {
        machineChoice.removeItemListener(this);
        try {
            int i;
            for (i = 1; i < machineChoice.getItemCount(); i++) {
                short choiceId = getMachineIdAt(i);
                if (id == choiceId) {
                    return;
                }
                if (id < choiceId) {
                    int selected = machineChoice.getSelectedIndex();
                    machineChoice.insertItemAt(new ListItem(id, LENID, ""), i);
                    if (selected >= i) {
                        selected++;
                    }
                    machineChoice.setSelectedIndex(selected);
                    return;
                }
            }
            machineChoice.addItem(new ListItem(id, LENID, ""));
        } finally {
            machineChoice.addItemListener(this);
        }
    }

    /**
     * Only the description box of the currently selected blender is updated.
     */
    private void updateMachineChoiceDesc(short id, String desc) {
        if (machineChoice.getSelectedIndex() > 0 && getSelectedMachineId() == id) {
            machineDescValue.setText(desc);
        }
    }

    /**
     * Removes the first entry whose id matches; the listener is off, so the removal fires no item
     * event.
     */
    private void removeMachineChoiceItem(short id) {
        machineChoice.removeItemListener(this);
        try {
            for (int i = 1; i < machineChoice.getItemCount(); i++) {
                if (getMachineIdAt(i) == id) {
                    machineChoice.removeItemAt(i);
                    return;
                }
            }
        } finally {
            machineChoice.addItemListener(this);
        }
    }

    /**
     * Selecting a different entry fires the item event that loads the blender. Picking the entry
     * already selected fires none, so the load is done here directly with cause 3.
     */
    private void selectMachineById(String id) {
        String trimmed = id.trim();
        for (int i = 1; i < machineChoice.getItemCount(); i++) {
            if (trimmed.equals(String.valueOf(getMachineIdAt(i)))) {
                if (machineChoice.getSelectedIndex() != i) {
                    machineChoice.setSelectedIndex(i);
                } else {
                    short machineId = getSelectedMachineId();
                    loadMetricsScreen(3, machineId);
                    loadHistoryPanels(machineId);
                }
                return;
            }
        }
    }

    /**
     * Resets to the placeholder without firing an item event, then empties the text boxes,
     * histories and the value columns of both tables.
     */
    private void clearMetricsDisplay() {
        machineChoice.removeItemListener(this);
        try {
            if (machineChoice.getItemCount() > 0) {
                machineChoice.setSelectedIndex(0);
            }
        } finally {
            machineChoice.addItemListener(this);
        }
        machineDescValue.setText("");
        thruputValue.setText("");
        clearHistoryPanels();
        if (metricsInitialized) {
            clearTable(tab1, T1_MAX_COL, T1ROWS);
            clearTable(tab2, T2_MAX_COL, T2ROWS);
            tab1.setEnabled(false);
            tab2.setEnabled(false);
        }
    }

    /**
     * Starts at column 1 so the label column keeps its text.
     */
    private void clearTable(JTable t, int columns, int rows) {
        for (int i = 0; i < rows; i++) {
            for (int j = 1; j < columns; j++) {
                t.setValueAt("", i, j);
            }
        }
    }

    /**
     * cause tells where the call came from: 1 the periodic timer, 2 a blender write or unit
     * change, 3 a user or auto-scan selection, 4 Refresh. It only decides whether the tables are
     * enabled.
     */
    private void loadMetricsScreen(int cause, short id) {
        synchronized (metricsLock) {
            try {
                BlenderKey k = new BlenderKey(id);
                BlenderData d = new BlenderData();

                // Every return inside the try still reaches the finally, which restores the
                // default cursor.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                RemoteRecord r = remoteServer.remoteRequest(clientId, 0, DatabaseMethod.GET, k, d);

                if (r.result != 0) {
                    return;
                }
                k = (BlenderKey) r.key;
                d = (BlenderData) r.data;
                machineDescValue.setText(d.getDesc().trim());

                // A blender that is not online keeps its description; both tables and the thruput
                // box are cleared.
                if (d.getState() != DeviceState.ON_LINE) {
                    clearTable(tab1, T1_MAX_COL, T1ROWS);
                    clearTable(tab2, T2_MAX_COL, T2ROWS);
                    tab1.setEnabled(false);
                    tab2.setEnabled(false);
                    thruputValue.setText("");
                    return;
                }

                // A failed totals or settings call returns, leaving the previous table contents in
                // place.
                RemoteGetTotals rtotals = remoteServer.remoteGetTotals(k.getId());
                long[] totals;
                if (!rtotals.result) {
                    System.err.println("(ViewPlant:loadMetricsScreen): Blender read failure: " + id);
                    return;
                }
                totals = rtotals.totals;

                int[] time = remoteServer.getXtCache(id);

                RemoteGetSettings grs = remoteServer.remoteGetSettings(k.getId());
                MaterialType[] type;
                short[] setting;
                if (!grs.result) {
                    System.err.println("(ViewPlant:loadMetricsScreen): ShadowBlender read failure");
                    return;
                }
                type = grs.types;
                setting = grs.settings;
                // Server settings overwrite the record's copies so the loops below read current
                // types and settings through d.
                for (int i = 0; i < 12; i++) {
                    d.setMatSetting(setting[i], i);
                    d.setMatType(type[i], i);
                }

                double d1 = remoteServer.getSteadyRate(k.getId());
                if (d1 < 1) {
                    thruputValue.setText("0" + " (" + metricsUnitAb + ")");
                } else {
                    d1 *= metricsMultiplier;
                    thruputValue.setText(
                            String.format(Locale.ENGLISH, "%.1f (%s)", d1, metricsUnitAb));
                }

                // Tables are enabled for a selection, or for a timer reload when either scroll
                // pane is hidden; && binds tighter than ||, so the visibility test only matters
                // for cause 1.
                if (cause == 3 || (!tab1ScrollPane.isVisible() || !tab2ScrollPane.isVisible()) && cause == 1) {
                    tab1.setEnabled(true);
                    tab2.setEnabled(true);
                }

                // Server time is the local clock plus G2Client's offset; each tag's elapsed time
                // runs from that tag's change time.
                long curTime = Calendar.getInstance().getTimeInMillis() + G2Client.getServerTimeOffSet();
                long msTotalTime;

                // Row i of tab1 describes tag tagList[i]. Each pass sums usage over active slots
                // as (totals - logTagTotal + changeTagTotal) × metricsMultiplier; only the tag-1
                // pass also writes per-slot rows into tab2.
                for (int i = 0; i < tagList.length; i++) {
                    int tag = tagList[i];

                    double dd = 0;
                    msTotalTime = curTime - d.getChangeTagTime(tag);

                    for (int j = 0; j < 12; j++) {
                        if (d.getMatType(j) != MaterialType.OFF && d.hasMatCode(j)) {
                            double tmp = (totals[j] - d.getLogTagTotal(tag, j) + d.getChangeTagTotal(tag, j)) * metricsMultiplier;
                            dd += tmp;
                            if (tag == 1) {
                                tab2.setValueAt(String.valueOf(j + 1), j, 0);
                                tab2.setValueAt(d.getMatCode(j).trim(), j, 1);

                                // A zero from getXtCache becomes 1 before it is used as the
                                // setting divisor in getDisplays.
                                if (time[j] == 0) {
                                    time[j] = 1;
                                }

                                String[] s = getDisplays(d.getMatType(j), d.getMatSetting(j), time[j]);
                                tab2.setValueAt(s[0], j, 2);
                                tab2.setValueAt(s[1], j, 3);

                                // Zero usage shows as an empty cell rather than 0.00.
                                if (0 != tmp) {
                                    tab2.setValueAt(nf2.format(tmp) + ' ' + metricsUnitAb, j, 4);
                                } else {
                                    tab2.setValueAt("", j, 4);
                                }

                                tab2.setValueAt(ViewBlender.formatElapsedTime(msTotalTime).trim(), j, 5);

                                // Hourly rate = usage × ONE_HOUR / elapsed ms; e.g. 2.50 used over
                                // half of ONE_HOUR gives 5.00 per hour.
                                tmp = (tmp * G2Constants.ONE_HOUR) / msTotalTime;
                                if (0 != tmp) {
                                    tab2.setValueAt(
                                            nf2.format(tmp) + ' ' + metricsUnitAb + "/" + getBlenderMsg("hr"), j,
                                            6);
                                } else {
                                    tab2.setValueAt("", j, 6);
                                }
                            }
                        } else {
                            // Inactive slots are blanked in every column but the slot number, on
                            // each tag pass.
                            for (int k2 = 1; k2 < T2_MAX_COL; k2++) {
                                tab2.setValueAt("", j, k2);
                            }
                        }

                    }
                    // A blank tag value blanks the whole tab1 row, usage included.
                    if (d.getTagValue(tag).trim().equals("")) {
                        for (int j = 1; j < T1_MAX_COL; j++) {
                            tab1.setValueAt("", i, j);
                        }
                    } else {
                        tab1.setValueAt(d.getTagValue(tag).trim(), i, 1);
                        if (0 != dd) {
                            tab1.setValueAt(nf2.format(dd) + ' ' + metricsUnitAb, i, 2);
                        } else {
                            tab1.setValueAt("", i, 2);
                        }

                        tab1.setValueAt(ViewBlender.formatElapsedTime(msTotalTime).trim(), i, 3);

                        dd = (dd * G2Constants.ONE_HOUR) / msTotalTime;
                        if (0 != dd) {
                            tab1.setValueAt(nf2.format(dd) + ' ' + metricsUnitAb + "/" + getBlenderMsg("hr"), i, 4);
                        } else {
                            tab1.setValueAt("", i, 4);
                        }
                    }
                }

                // Each column's preferred width becomes the widest of its header and cell texts in
                // pixels; toString is called on each cell, so no cell may hold null.
                FontMetrics metrics = getFontMetrics(tab1.getFont());
                for (int x = 1; x <= T1_MAX_COL; x++) {
                    int max = metrics.stringWidth(tab1.getColumnName(x - 1));
                    for (int y = 0; y < T1ROWS; y++) {
                        int width = metrics.stringWidth(tab1.getValueAt(y, x - 1).toString());

                        if (width > max) {
                            max = width;
                        }
                    }
                    tab1.getColumnModel().getColumn(x - 1).setPreferredWidth(max);
                }
                tab1.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

                FontMetrics metrics1 = getFontMetrics(tab2.getFont());
                for (int x = 1; x <= T2_MAX_COL; x++) {
                    int max = metrics1.stringWidth(tab2.getColumnName(x - 1));
                    for (int y = 0; y < T2ROWS; y++) {
                        int width = metrics1.stringWidth(tab2.getValueAt(y, x - 1).toString());
                        if (width > max) {
                            max = width;
                        }
                    }
                    tab2.getColumnModel().getColumn(x - 1).setPreferredWidth(max);
                }
                // The narrow tab2 columns are pinned again after the preferred widths so their
                // limits win.
                configureMetricsNarrowColumns();
                tab2.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
                sizeMetricsTableViewport(tab1, tab1ScrollPane, T1ROWS);
                sizeMetricsTableViewport(tab2, tab2ScrollPane, T2ROWS);
            } catch (Exception e) {
                System.err.println("(ViewPlant:loadMetricsScreen):");
                e.printStackTrace();
            } finally {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    private void clearHistoryPanels() {
        // Emptying both logs and shrinking their columns leaves room for the next load.
        if (activityHistoryLog != null) {
            activityHistoryLog.setRowCount(0);
            activityHistoryLog.sizeColumnsToContent();
        }
        if (alarmHistoryLog != null) {
            alarmHistoryLog.setRowCount(0);
            alarmHistoryLog.sizeColumnsToContent();
        }
    }

    /**
     * Fills both history panels for one blender from activity records of the past day. Records are
     * read in pages, filtered by party and time, sorted into alarm rows and activity rows, and
     * handed to the panels once reading ends. An id below 1 or no server leaves the panels empty.
     */
    private void loadHistoryPanels(short machineId) {
        clearHistoryPanels();
        if (remoteServer == null || machineId < 1) {
            return;
        }

        // The window is the last ONE_DAY of server time; the query reaches one day ahead, and
        // records outside [now - day, now] or for another party are dropped in the loop.
        long msNow = System.currentTimeMillis() + G2Client.getServerTimeOffSet();
        long msDayAgo = msNow - G2Constants.ONE_DAY;
        long msDayAhead = msNow + G2Constants.ONE_DAY;
        List<Object[]> activityRows = new ArrayList<>();
        List<Object[]> alarmHistoryRows = new ArrayList<>();
        StatusBar statusBar = G2Client.get().getStatusBar();
        // Without a status bar, activity rows are skipped and alarm messages become "<unknown>",
        // except for attribute-15 rows, whose message is empty.
        ActivityAlarm activityAlarm = statusBar != null ? statusBar.getActivityAlarm() : null;
        BlenderAlarm blenderAlarm = statusBar != null ? statusBar.getBlenderAlarm() : null;

        try {
            ActivityKey ak = new ActivityKey();
            ActivityData ad = new ActivityData();
            // Starting one millisecond early lets the first page include records stamped exactly
            // at the window start, since the clause asks for later times.
            ak.setTime(msDayAgo - 1);

            int iter = 0;
            String sql = getHistoryActivityClause(machineId, msNow, ak);
            ActivityFilter af = new ActivityFilter(ak, ad, sql, 100, msDayAhead);
            QueryResult r = remoteServer.multiRequest(clientId, 14, af);

            // Pages continue while the server returns records, up to 100 pages; each next query
            // resumes after the last key read, which ak holds when the inner loop ends.
            while (r.result == 0 && r.size() > 0 && iter++ < 100) {
                for (G2Record record : r) {
                    ak = (ActivityKey) record.key;
                    ad = (ActivityData) record.data;
                    if (ad.getParty() != machineId || ak.getTime() < msDayAgo
                            || ak.getTime() > msNow) {
                        continue;
                    }

                    // A record that fails to format is skipped without ending the page.
                    try {
                        if (isAlarmHistoryRecord(ak, ad)) {
                            Object[] alarmRow = buildAlarmHistoryRow(ak, ad, blenderAlarm);
                            if (alarmRow != null) {
                                alarmHistoryRows.add(alarmRow);
                            }
                        }
                        if (activityAlarm != null) {
                            String act = activityAlarm.formatActivityMessage(ak, ad);
                            if (act != null) {
                                activityRows.add(new Object[] {
                                        DateFormat.getDateTimeInstance().format(new Date(ak.getTime())),
                                        act
                                });
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("(ViewPlant:loadHistoryPanels): skip record");
                        e.printStackTrace();
                    }
                }

                sql = getHistoryActivityClause(machineId, msNow, ak);
                af = new ActivityFilter(ak, ad, sql, 100, msDayAhead);
                r = remoteServer.multiRequest(clientId, 14, af);
            }
        } catch (IOException e) {
            System.err.println("(ViewPlant:loadHistoryPanels):");
            e.printStackTrace();
        }

        // Rows go to the panels in the reverse of the order they were read.
        for (int i = activityRows.size() - 1; i >= 0; i--) {
            activityHistoryLog.addRow(activityRows.get(i));
        }
        activityHistoryLog.sizeColumnsToContent();

        for (int i = alarmHistoryRows.size() - 1; i >= 0; i--) {
            alarmHistoryLog.addRow(alarmHistoryRows.get(i));
        }
        alarmHistoryLog.sizeColumnsToContent();
    }

    private static boolean isAlarmHistoryRecord(ActivityKey ak, ActivityData ad) {
        // Only source-0 keys qualify; among them, type 0 always counts, otherwise the attribute
        // must be 15 or an alarm code known to ActivityData.
        if (ak.getSource() != 0) {
            return false;
        }
        if (ak.getType() == 0) {
            return true;
        }
        short attr = ad.getAttribute();
        return attr == 15 || ActivityData.isAlarmCode(attr);
    }

    /** Builds an alarm history row: date, status cell and alarm message. */
    private Object[] buildAlarmHistoryRow(ActivityKey ak, ActivityData ad, BlenderAlarm blenderAlarm) {
        short attr = ad.getAttribute();
        long newVal = ad.getNewValue();
        int code = alarmCodeFromAttr(attr);
        String status;
        int state;

        // New value 10012 maps to state 1 with the "silenced" text, 10013 to state 2 with "alarm
        // condition fixed", and any other value to state 0 with "alarm".
        if (newVal == 10012L) {
            state = 1;
            status = getStatusBarMsg("silenced");
        } else if (newVal == 10013L) {
            state = 2;
            status = getStatusBarMsg("alarm") + ' ' + getStatusBarMsg("condition fixed");
        } else {
            state = 0;
            status = getStatusBarMsg("alarm");
        }

        // A found code uses the status bar's alarm text, attribute 15 has no message, an unmatched
        // code still asks for code 0's text, and with no status bar the message is "<unknown>".
        String message;
        if (blenderAlarm != null && code > 0) {
            message = blenderAlarm.getAlarmMessage(code);
        } else if (attr == 15) {
            message = "";
        } else if (blenderAlarm != null) {
            message = blenderAlarm.getAlarmMessage(code);
        } else {
            message = "<unknown>";
        }

        AlarmStatusCell cell = new AlarmStatusCell(ad.getParty(), code);
        cell.setState(state, status);

        return new Object[] {
                DateFormat.getDateTimeInstance().format(new Date(ak.getTime())),
                cell,
                message
        };
    }

    /**
     * Reverse lookup of ActivityData.getAlarmAttr over codes 0..127. Attribute 15 and unmatched
     * attributes both give 0, the same value as a match at index 0.
     */
    static int alarmCodeFromAttr(short attr) {
        if (attr == 15) {
            return 0;
        }
        for (int i = 0; i < 128; i++) {
            if (ActivityData.getAlarmAttr(i) == attr) {
                return i;
            }
        }
        return 0;
    }

    private String getHistoryActivityClause(short machineId, long msNow, ActivityKey ak) {
        // Record time as a single comparable number
        String sqlTime = "year   * 10000000000000 + month  *   100000000000 + day    *     1000000000"
                + " + hour   *       10000000 + minute *         100000 + second *           1000 + millisecond";
        // The time expression gives each field its own digit range (millisecond in the last three
        // digits, second × 1000, up to year × 10^13), so comparing numbers orders times. The
        // clause resumes after the last key: a later time, or the same time with a greater type
        // than the key's source, or the same time and type with a greater subtype than the key's
        // type.
        StringBuilder sql = new StringBuilder();
        sql.append("party = ").append(machineId).append(" AND ");
        sql.append("((");
        sql.append(sqlTime).append(" > ").append(Util.getSQLTime(ak.getTime()));
        sql.append(") AND (").append(sqlTime).append(" < ")
                .append(Util.getSQLTime(msNow + G2Constants.ONE_DAY));
        sql.append(") OR (").append(sqlTime).append(" = ")
                .append(Util.getSQLTime(ak.getTime()));
        sql.append(" AND type > ").append(ak.getSource()).append(") OR ");
        sql.append('(').append(sqlTime).append(" = ").append(Util.getSQLTime(ak.getTime()));
        sql.append(" AND type = ").append(ak.getSource());
        sql.append(" AND subtype > ").append(ak.getType()).append("))");
        return sql.toString();
    }

    private static String getStatusBarMsg(String key) {
        return G2Client.getText((short) 36, key);
    }

    /**
     * Returns the type label and the setting text. The divisor is multiplied by 10 for types other
     * than OFF and NATURAL. Examples: ADDITIVE, setting 25, divisor 1 gives 10 and "2.5"; NATURAL
     * with divisor 1 gives "25"; COLOR with divisor 3 gives 30 and 25 / 30 shown as "0.8333".
     */
    private String[] getDisplays(MaterialType type, short setting, int div) {
        String[] strings = new String[2];

        switch (type) {
            case REGRIND:
                strings[0] = getBlenderMsg("Regrind ");
                break;
            case NATURAL:
                strings[0] = getBlenderMsg("Natural ");
                break;
            case ADDITIVE:
                strings[0] = getBlenderMsg("Additive");
                break;
            case COLOR:
                strings[0] = getBlenderMsg("Color");
                break;
            default:
                strings[0] = getBlenderMsg("-OFF-   ");
                break;
        }

        if (type != MaterialType.OFF && type != MaterialType.NATURAL) {
            div = div * 10;
        }

        // Only a divisor of exactly 1 prints the raw integer; 0 is treated as 1 but still
        // formatted with at least one decimal.
        if (div == 1) {
            strings[1] = String.valueOf(setting);
        } else {
            if (div == 0) {
                div = 1;
            }
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(4);
            strings[1] = nf.format((float) setting / div);
        }

        return strings;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Three sources share this handler. The checkbox starts or stops auto-scan, a new interval
        // restarts the timer only while the box is checked, and the combo box drives the metrics
        // area.
        ItemSelectable source = e.getItemSelectable();
        if (source == autoScanCheckBox) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                startAutoScanTimer();
            } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                stopAutoScanTimer();
            }
            return;
        }
        if (source == autoScanInterval) {
            if (e.getStateChange() == ItemEvent.SELECTED && autoScanCheckBox != null
                    && autoScanCheckBox.isSelected()) {
                startAutoScanTimer();
            }
            return;
        }
        if (source != machineChoice) {
            return;
        }

        // The wait cursor covers the remote loads; the finally restores it on every path.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            int index = machineChoice.getSelectedIndex();

            // A combo change fires DESELECTED for the old entry and then SELECTED for the new one,
            // with the index already on the new entry. Example: going from blender 3 to 5, the
            // DESELECTED event sees an index above 0 and is ignored, and SELECTED loads 5. Going
            // back to the placeholder clears everything, including the table selection.
            if (index <= 0 || e.getStateChange() == ItemEvent.DESELECTED) {
                if (index > 0) {
                    return;
                }
                machineDescValue.setText("");
                thruputValue.setText("");
                clearTable(tab1, T1_MAX_COL, T1ROWS);
                clearTable(tab2, T2_MAX_COL, T2ROWS);
                tab1.setEnabled(false);
                tab2.setEnabled(false);
                clearHistoryPanels();
                bTable.clearSelection();
                return;
            }

            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            clearTable(tab1, T1_MAX_COL, T1ROWS);
            clearTable(tab2, T2_MAX_COL, T2ROWS);
            short id = getSelectedMachineId();
            loadMetricsScreen(3, id);
            loadHistoryPanels(id);
            // Highlighting the row keeps the overview selection in step with the combo, which is
            // where auto-scan reads its position.
            highlightOverviewRow(id);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private int getAutoScanDelayMs() {
        // With no selection the index is -1 and the default 30 000 ms applies.
        int index = autoScanInterval != null ? autoScanInterval.getSelectedIndex() : 0;
        switch (index) {
            case 1:
                return 60000;
            case 2:
                return 300000;
            case 0:
            default:
                return 30000;
        }
    }

    private void startAutoScanTimer() {
        // The first tick comes after one full interval. With no rows no timer is created, though
        // the checkbox stays checked.
        stopAutoScanTimer();
        if (bTable == null || bTable.getRowCount() < 1) {
            return;
        }
        autoScanTimer = new Timer(getAutoScanDelayMs(), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                advanceAutoScanSelection();
            }
        });
        autoScanTimer.setRepeats(true);
        autoScanTimer.start();
    }

    private void stopAutoScanTimer() {
        if (autoScanTimer != null) {
            autoScanTimer.stop();
            autoScanTimer = null;
        }
    }

    /** Manual overview clicks pause auto-scan until the user re-enables it. */
    private void cancelAutoScanFromUser() {
        // Unchecking the box fires DESELECTED, and itemStateChanged stops the timer; if the box is
        // already off, the timer is stopped here.
        if (autoScanCheckBox != null && autoScanCheckBox.isSelected()) {
            autoScanCheckBox.setSelected(false);
        } else {
            stopAutoScanTimer();
        }
    }

    /**
     * Moves the selection one row down and wraps at the end. Example: 4 rows with row 3 selected
     * gives (3 + 1) % 4 = 0; with no selection it starts at row 0. If the ID text does not parse
     * as a short, the selection is made again without highlighting the row.
     */
    private void advanceAutoScanSelection() {
        if (bTable == null || bTableModel == null) {
            return;
        }
        int rowCount = bTable.getRowCount();
        if (rowCount < 1) {
            return;
        }
        int row = bTable.getSelectedRow();
        if (row < 0) {
            row = 0;
        } else {
            row = (row + 1) % rowCount;
        }
        String blenderId = bTableModel.getValueAt(row, BCOL_ID).toString().trim();
        autoScanAdvancing = true;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            selectMachineById(blenderId);
            highlightOverviewRow(Short.parseShort(blenderId));
        } catch (NumberFormatException e) {
            selectMachineById(blenderId);
        } finally {
            autoScanAdvancing = false;
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** Highlight the Plant Overview row that matches the selected blender. */
    private void highlightOverviewRow(short id) {
        // The stored bRow is used as the view row, as the overview table is given no sorter or
        // filter here; out-of-range rows are ignored.
        if (tAndP[id] == null || bTable == null) {
            return;
        }
        int bRow = tAndP[id].bRow;
        if (bRow < 0 || bRow >= bTable.getRowCount()) {
            return;
        }
        bTable.getSelectionModel().setSelectionInterval(bRow, bRow);
        bTable.scrollRectToVisible(bTable.getCellRect(bRow, 0, true));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (REFRESH.equals(e.getActionCommand())) {
            refreshButton_Clicked();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // IGNORE
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // IGNORE
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // IGNORE
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // IGNORE
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Selection happens on release of the left button over the overview table; the other mouse
        // callbacks do nothing.
        if (e.getButton() == MouseEvent.BUTTON1 && e.getComponent() == bTable) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                bTable_Clicked(e);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    private static String getMsg(String key) {
        return G2Client.getText((short) 28, key);
    }

    private static String getBlenderMsg(String key) {
        return G2Client.getText((short) 20, key);
    }

    /**
     * Only ON_LINE gives "ONLINE"; the renderer and the WRITE branch compare against this exact
     * text.
     */
    private static String stateText(DeviceState state) {
        return state == DeviceState.ON_LINE ? "ONLINE" : "OFFLINE";
    }

    /**
     * Elapsed time since tag 1 last changed, in server time; a blank tag-1 value gives "".
     */
    private String recipeTimePeriod(BlenderData d) {
        if (d.getTagValue(1).trim().isEmpty()) {
            return "";
        }
        long curTime = Calendar.getInstance().getTimeInMillis() + G2Client.getServerTimeOffSet();
        return ViewBlender.formatElapsedTime(curTime - d.getChangeTagTime(1)).trim();
    }

    private void updateBlenderRowState(short id, DeviceState state) {
        if (tAndP[id] == null) {
            return;
        }
        bTableModel.setValueAt(stateText(state), tAndP[id].bRow, BCOL_STATE);
    }

    private void updateBlenderTimePeriod(short id, BlenderData d) {
        if (tAndP[id] == null) {
            return;
        }
        bTableModel.setValueAt(recipeTimePeriod(d), tAndP[id].bRow, BCOL_TIME_PERIOD);
    }

    /**
     * The text from BlenderAlarmStatusText, given the "no alarm" message, is what the renderer
     * later classifies by "no alarm" and "silenced".
     */
    private void updateBlenderAlarmStatus(short id, int alarm) {
        if (tAndP[id] == null) {
            return;
        }
        bTableModel.setValueAt(BlenderAlarmStatusText.format(id, alarm, getMsg("no alarm")),
                tAndP[id].bRow, BCOL_ALARM);
    }

    /** Reads the blender's current alarm code from the server; 0 when it is not available. */
    private int fetchBlenderAlarm(short id) {
        try {
            ShadowBlender sb = remoteServer.getShadowBlender(clientId, id);
            // A null ShadowBlender or a remote failure both report 0.
            if (sb == null) {
                return 0;
            }
            return sb.getAlarm();
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Each step is skipped when the blender has no row; the alarm step costs one remote call.
     */
    private void refreshBlenderDynamicColumns(short id, BlenderData d) {
        updateBlenderRowState(id, d.getState());
        updateBlenderTimePeriod(id, d);
        updateBlenderAlarmStatus(id, fetchBlenderAlarm(id));
    }

    /** 14pt table text, bold header and a row height to match. */
    private void configurePlantTableFonts(JTable table, CellRenderer renderer) {
        table.setFont(PLANT_TABLE_FONT);
        table.getTableHeader().setFont(PLANT_HEADER_FONT);
        renderer.setCellFont(PLANT_TABLE_FONT);
        table.setRowHeight(table.getFontMetrics(PLANT_TABLE_FONT).getHeight() + 4);
    }

    /**
     * A tooltip appears when the text is wider than the column minus 8 pixels. Example: in a
     * 100-pixel column, a 95-pixel text gets one (95 > 92) and a 90-pixel text does not; empty
     * text clears it.
     */
    private static void setTruncatedCellTooltip(JLabel label, JTable table, int column) {
        String text = label.getText();
        if (text == null || text.isEmpty()) {
            label.setToolTipText(null);
            return;
        }
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        int columnWidth = table.getColumnModel().getColumn(column).getWidth();
        if (metrics.stringWidth(text) > columnWidth - 8) {
            label.setToolTipText(text);
        } else {
            label.setToolTipText(null);
        }
    }

    /**
     * columnAtPoint returns a view index, which equals BCOL_THRUPUT's model index because header
     * reordering is off.
     */
    private void configureBlenderTableHeaderTooltips() {
        final JTableHeader header = bTable.getTableHeader();
        header.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (header.columnAtPoint(e.getPoint()) == BCOL_THRUPUT) {
                    header.setToolTipText(getMsg("Steady State Rate"));
                } else {
                    header.setToolTipText(null);
                }
            }
        });
    }

    /** Keeps the ID, State and SSR columns narrow under AUTO_RESIZE_ALL_COLUMNS. */
    private void configureBlenderNarrowColumnWidths() {
        // Columns are looked up by name, so this runs only after the names exist. The SSR width is
        // the larger of twice the width of "SSR" and "999999" plus two spaces; each maximum is 4
        // pixels above the preferred width.
        FontMetrics metrics = bTable.getFontMetrics(PLANT_TABLE_FONT);

        int idWidth = metrics.stringWidth("999") + 2 * metrics.charWidth(' ');
        bTable.getColumn(bColumnNames[BCOL_ID]).setPreferredWidth(idWidth);
        bTable.getColumn(bColumnNames[BCOL_ID]).setMaxWidth(idWidth + 4);

        FontMetrics stateMetrics = bTable.getFontMetrics(PLANT_STATE_FONT);
        int stateWidth = stateMetrics.stringWidth("OFFLINE") + 2 * stateMetrics.charWidth(' ');
        bTable.getColumn(bColumnNames[BCOL_STATE]).setPreferredWidth(stateWidth);
        bTable.getColumn(bColumnNames[BCOL_STATE]).setMaxWidth(stateWidth + 4);

        int ssrWidth = Math.max(metrics.stringWidth("SSR") * 2,
                metrics.stringWidth("999999") + 2 * metrics.charWidth(' '));
        bTable.getColumn(bColumnNames[BCOL_THRUPUT]).setPreferredWidth(ssrWidth);
        bTable.getColumn(bColumnNames[BCOL_THRUPUT]).setMaxWidth(ssrWidth + 4);
    }
}
