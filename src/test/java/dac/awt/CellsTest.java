/*
 * Checks that CellRenderer keeps its row and cell colours on the same rows when model rows are
 * removed, and drops them once the model is cleared. It also checks that DACCell formats one
 * stored weight in each unit while its value stays the same.
 */
package dac.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The overview table's renderer colours and weight cells. */
class CellsTest {

    /**
     * Runs the cell through the table's own renderer and returns the background colour that the
     * renderer set.
     */
    private static Color background(JTable table, int row, int column) {
        return table.prepareRenderer(table.getCellRenderer(row, column), row, column).getBackground();
    }

    @Test
    void coloursStayOnTheirRowsWhenRowsAreRemoved() {
        CellRenderer renderer = new CellRenderer(2);
        NoEditTableModel model = new NoEditTableModel(renderer);
        model.addColumn("a");
        model.addColumn("b");
        for (int i = 0; i < 4; i++) {
            model.addRow(new Object[] { i, i });
        }
        JTable table = new JTable(model);
        table.setDefaultRenderer(Object.class, renderer);
        renderer.setRowColor(2, Color.GREEN);
        renderer.setCellColor(1, 3, Color.YELLOW);

        // Removing row 1 shifts the later rows up one: the green row 2 becomes row 1, and the
        // yellow cell at column 1, row 3 moves to row 2. Column 0 of that row stays white, so the
        // cell colour covers one cell only.
        model.removeRow(1);
        assertEquals(Color.GREEN, background(table, 1, 0));
        assertEquals(Color.YELLOW, background(table, 2, 1));
        assertEquals(Color.WHITE, background(table, 2, 0));

        // After the rows are cleared, a new row 1 comes up white even though the old row 1 was
        // green.
        model.setRowCount(0);
        model.addRow(new Object[] { 0, 0 });
        model.addRow(new Object[] { 1, 1 });
        assertEquals(Color.WHITE, background(table, 1, 0));
    }

    @Test
    void weightCellShowsItsNativeValueInTheUnit() {
        // Switching units changes only the text: 25000 shows as 2.50, 2,500.00, 88.18 and 5.51 in
        // units 1, 3, 2 and 0, and getValue stays 25000.
        DACCell cell = new DACCell(25000, 1);
        assertEquals("2.50", cell.toString());
        cell.setWeightUnits(3);
        assertEquals("2,500.00", cell.toString());
        cell.setWeightUnits(2);
        assertEquals("88.18", cell.toString());
        cell.setWeightUnits(0);
        assertEquals("5.51", cell.toString());
        assertEquals(25000, cell.getValue());
    }
}
