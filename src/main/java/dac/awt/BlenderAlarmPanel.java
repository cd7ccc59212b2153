/*
 * Colours whole alarm-log rows by alarm state. prepareRenderer lets the inherited label renderer
 * draw each cell, then sets the row's red, yellow or green background. The state comes from the
 * row's first AlarmStatusCell, or else from the text under a column headed Status.
 */
package dac.awt;

import java.awt.Color;
import java.awt.Component;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class BlenderAlarmPanel extends AlarmPanel {

    private static final long serialVersionUID = 8589417761784798968L;

    /**
     * Pure red is for an active alarm, yellow for a silenced one and green for a fixed condition.
     */
    private static final Color ALARM_ON_BG = Color.decode ("#FF0000") ;
    private static final Color ALARM_SILENCED_BG =  Color.decode ("#FFFF00");
    private static final Color ALARM_FIXED_BG =  Color.decode ("#00FF00");

    public BlenderAlarmPanel(String[] names, int[] widths) {
        super(names, widths);
        returnLabel.setOpaque(true);
    }

    @Override
    protected JTable createTable(DefaultTableModel model) {
        // This runs inside the parent constructor, before this class's fields exist; the row logic
        // uses only static members, so it needs none of them.
        return new JTable(model) {
            private static final long serialVersionUID = 1L;

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                // super.prepareRenderer runs the label renderer, which sets white, and the row
                // colour then overwrites it for each cell of the row.
                Component comp = super.prepareRenderer(renderer, row, column);
                applyAlarmRowBackground(comp, this, row);
                return comp;
            }
        };
    }

    //Table Interface methods
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
        return super.getTableCellRendererComponent(table, value, selected, focused, row, column);
    }

    /**
     * Paints the row for alarm/silence/OK; called from {@code prepareRenderer}.
     */
    private static void applyAlarmRowBackground(Component c, JTable table, int row) {
        Color bg = alarmRowBackground(table, row);
        if (bg == null) {
            return;
        }
        c.setBackground(bg);
        if (c instanceof JComponent) {
            ((JComponent) c).setOpaque(true);
        }
    }

    private static Color alarmRowBackground(JTable table, int row) {
        AlarmStatusCell cell = findAlarmStatusCell(table, row);
        if (cell != null) {
            // States 0, 1 and 2 map to colours; any other state leaves the row uncoloured, and the
            // Status text is then not consulted.
            int st = cell.getState();
            if (st == 0) {
                return ALARM_ON_BG;
            }
            if (st == 1) {
                return ALARM_SILENCED_BG;
            }
            if (st == 2) {
                return ALARM_FIXED_BG;
            }
            return null;
        }
        String txt = findStatusText(table, row);
        if (txt == null) {
            return null;
        }
        // Locale.ENGLISH keeps lowercasing independent of the default locale; for example, "
        // Silenced " becomes "silenced".
        String key = txt.trim().toLowerCase(Locale.ENGLISH);
        if ("alarm".equals(key)) {
            return ALARM_ON_BG;
        }
        if ("silenced".equals(key)) {
            return ALARM_SILENCED_BG;
        }
        // Any text containing "condition fixed", such as "alarm condition fixed", turns green.
        if ("alarm condition fixed".equals(key) || key.contains("condition fixed")) {
            return ALARM_FIXED_BG;
        }
        return null;
    }

    private static AlarmStatusCell findAlarmStatusCell(JTable table, int row) {
        if (table == null || row < 0 || row >= table.getRowCount()) {
            return null;
        }
        for (int c = 0; c < table.getColumnCount(); c++) {
            Object v = table.getValueAt(row, c);
            // Columns are scanned left to right, and the first AlarmStatusCell wins.
            if (v instanceof AlarmStatusCell) {
                return (AlarmStatusCell) v;
            }
        }
        return null;
    }

    private static String findStatusText(JTable table, int row) {
        if (table == null || row < 0 || row >= table.getRowCount()) {
            return null;
        }
        for (int c = 0; c < table.getColumnCount(); c++) {
            String name = table.getColumnName(c);
            // The header match ignores case and surrounding spaces; the first such column is used,
            // and a null value gives no colour.
            if (name != null && "Status".equalsIgnoreCase(name.trim())) {
                Object v = table.getValueAt(row, c);
                return v == null ? null : v.toString();
            }
        }
        return null;
    }
}
