package dac.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders cells as an opaque label with the cell's text, a font for every cell, an alignment per
 * column, and a background per cell, else per row, else white. NoEditTableModel keeps the colours
 * on their rows when rows are removed.
 */
public class CellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private final int[] alignments;
    private final Map<Integer, Color> rowColors = new HashMap<>();
    /** Cell colours by row, one slot per column. */
    private final Map<Integer, Color[]> cellColors = new HashMap<>();
    private Font cellFont;

    public CellRenderer(int columns) {
        alignments = new int[columns];
        Arrays.fill(alignments, SwingConstants.LEFT);
        setOpaque(true);
    }

    public void setCellFont(Font f) {
        cellFont = f;
    }

    public void setHorizontalAlignment(int column, int alignment) {
        alignments[column] = alignment;
    }

    public void setCellColor(int column, int row, Color c) {
        cellColors.computeIfAbsent(row, r -> new Color[alignments.length])[column] = c;
    }

    public void setRowColor(int row, Color c) {
        rowColors.put(row, c);
    }

    /** The colours of the removed row go, and those of the rows below move up one. */
    void removeRow(int row) {
        shift(rowColors, row);
        shift(cellColors, row);
    }

    /** The colours of rows at or past the new count go. */
    void setRowCount(int rows) {
        rowColors.keySet().removeIf(r -> r >= rows);
        cellColors.keySet().removeIf(r -> r >= rows);
    }

    private static <T> void shift(Map<Integer, T> colors, int removed) {
        Map<Integer, T> kept = new HashMap<>();
        colors.forEach((r, c) -> {
            if (r != removed) {
                kept.put(r > removed ? r - 1 : r, c);
            }
        });
        colors.clear();
        colors.putAll(kept);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Color[] cells = cellColors.get(row);
        Color bg = cells != null && cells[column] != null ? cells[column] : rowColors.get(row);
        setBackground(bg != null ? bg : Color.WHITE);
        setForeground(table.getForeground());
        setFont(cellFont != null ? cellFont : table.getFont());
        setHorizontalAlignment(alignments[column]);
        setToolTipText(null);
        return this;
    }
}
