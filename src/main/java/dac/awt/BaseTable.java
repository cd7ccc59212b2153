package dac.awt;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over the given array itself, not a copy, so that a value written into the array
 * after the table is built shows in it. Values set through the table are stored as text.
 */
public class BaseTable extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final String[][] data;
    private final String[] columnNames;

    public BaseTable(String[][] data, String[] columnNames) {
        this.data = data;
        this.columnNames = columnNames;
    }

    @Override
    public int getRowCount() {
        return data.length;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        return data[row][column];
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        data[row][column] = value == null ? null : value.toString();
        fireTableCellUpdated(row, column);
    }
}
