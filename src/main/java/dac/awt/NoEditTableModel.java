package dac.awt;

import javax.swing.table.DefaultTableModel;

/**
 * A table model whose cells cannot be edited. Removing rows also removes their colours from the
 * renderer, so the colours of the other rows stay on them.
 */
public class NoEditTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    private final CellRenderer renderer;

    public NoEditTableModel(CellRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public void removeRow(int row) {
        super.removeRow(row);
        renderer.removeRow(row);
    }

    @Override
    public void setRowCount(int rowCount) {
        super.setRowCount(rowCount);
        renderer.setRowCount(rowCount);
    }
}
