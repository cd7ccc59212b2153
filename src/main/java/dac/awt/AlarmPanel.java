/*
 * Shows rows in a read-only JTable inside a scroll pane and renders every cell itself, through one
 * shared label aligned per column. The constructor fixes the columns from names and widths. Rows
 * are then added, changed, removed and searched through thin wrappers on the table model.
 * sizeColumnsToContent sets each width from its widest header or cell text, with a date-and-time
 * floor for column 0. Subclasses can supply the JTable through createTable.
 */
package dac.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AlarmPanel extends JPanel implements TableCellRenderer {

    private static final long serialVersionUID = 2933160948901807084L;

    private JScrollPane pane;
    private DefaultTableModel tableModel;
    private String[] columnNames;
    protected int[] columnAlignment;
    /**
     * One label is reused for every cell, so the renderer resets each property it uses on every
     * call.
     */
    protected JLabel returnLabel = new JLabel();


    public AlarmPanel(String[] names, int[] widths) {
        super(new BorderLayout());
        tableModel = new DefaultTableModel() {
            // non editable
            private static final long serialVersionUID = 2775907449678604488L;

            // False for every cell keeps the table read-only, so contents change only through
            // updateCell and the row methods.
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        // createTable runs before a subclass's field initialisers and constructor body, so an
        // override must not use that subclass's instance fields.
        JTable table = createTable(tableModel);

        pane = new JScrollPane(table);
        columnAlignment = new int[names.length];
        Arrays.fill(columnAlignment, SwingConstants.LEFT);
        columnNames = new String[names.length];
        // All columns are set at once: each addColumn would rebuild the table's columns and drop
        // the renderers and widths already set on the earlier ones.
        tableModel.setColumnIdentifiers(names);
        for (int z = 0; z < columnNames.length; z++) {
            columnNames[z] = names[z];
            // getColumn looks columns up by identifier and takes the first match, so names should
            // be distinct.
            table.getColumn(columnNames[z]).setCellRenderer(this);
            table.getColumn(columnNames[z]).setPreferredWidth(widths[z]);
        }
        // With reordering off, the view column index passed to the renderer stays equal to the
        // columnAlignment index.
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(pane);
    }

    protected JTable createTable(DefaultTableModel model) {
        return new JTable( model );
    }

    protected JTable getTable() {
        return (JTable) pane.getViewport().getView();
    }

    // set fill width to ON or OFF
    public void setColumnsFillWidth(boolean value) {
        // Fill on makes the columns share the viewport width, so no horizontal scroll bar is
        // needed; off restores fixed widths.
        JTable table = (JTable) pane.getViewport().getView();
        table.setAutoResizeMode(value ? JTable.AUTO_RESIZE_ALL_COLUMNS : JTable.AUTO_RESIZE_OFF);
        pane.setHorizontalScrollBarPolicy(value ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    public void sizeColumnsToContent() {
        JTable table = (JTable) pane.getViewport().getView();
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Each column gets padding plus its widest text. For example, with a 4-pixel space the
        // padding is 16, so a 12-pixel header and a 40-pixel widest value give 56.
        final int padding = 4 * table.getFontMetrics(table.getFont()).charWidth(' ');

        // Minimum width of the date column
        int datePlusTime = padding +  table.getFontMetrics(table.getFont()).stringWidth("Sep 21, 2026 12:59:59 PM");

        // Set column widths
        FontMetrics tbComponentFontMetrics = table.getFontMetrics(table.getFont());
        FontMetrics tbHeaderComponentFontMetrics = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont());
        for (int colIndex = 0; colIndex < table.getColumnCount(); colIndex++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(colIndex);
            // Start with column name header
            String columnHeaderName = table.getColumnName(colIndex);
            int initialColumnSize = padding + tbHeaderComponentFontMetrics.stringWidth(columnHeaderName);
            int newColumnSize = initialColumnSize;

            // Loop in all rows in that column
            for (int row = 0; row < table.getRowCount(); row++) {
                // Cells are measured by toString, the same text the renderer draws; null cells
                // draw as empty and are skipped.
                Object columnItem = table.getValueAt(row, colIndex);
                if (columnItem != null) {
                    int columnItemWidth = padding + tbComponentFontMetrics.stringWidth(columnItem.toString());
                    if (columnItemWidth > newColumnSize)
                        newColumnSize = columnItemWidth;
                }

            }
            if (colIndex == 0 && newColumnSize < datePlusTime) {
                newColumnSize = datePlusTime;
            }
            tableColumn.setPreferredWidth(newColumnSize);
            if ( colIndex == 0)
               tableColumn.setMinWidth( datePlusTime );
        }
        // Similar to pack() in Window
        table.doLayout();
        pane.revalidate();
    }

    // Table Interface methods

    public Object getValueAt(int row, int column) {
        // These delegate to the model, so rows and columns are model indices, which match the view
        // while no sorter is set.
        return tableModel.getValueAt(row,column);
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public void setRowCount(int rc) {
        tableModel.setRowCount(rc);
    }

    public void addRow(Object[] data) {
        tableModel.addRow(data);
    }

    public void removeRow(int indx) {
        tableModel.removeRow(indx);
    }

    public void updateCell(Object data, int row, int column) {
        tableModel.setValueAt(data,row,column);
    }

    // Return row if matches
    public int search(Object[] data, int[] columns) {
        // Returns the first row whose cells in columns equal data element by element, for example
        // data {7, 13} with columns {1, 2}; it returns -1 on a length mismatch or when nothing
        // matches.
        if ( data.length != columns.length) {
            return -1;
        }
        
        int foundRow = -1;

        for( int i=0; i < tableModel.getRowCount(); i++ ) {
            
           // columns must be non-empty and the compared cells non-null, since equals is called on
           // each cell value; the first column filters rows before the rest are checked.
           if ( ! tableModel.getValueAt(i, columns[0]).equals( data[0] ) )
               continue;

           foundRow = i;
            
           for( int j=1; j < columns.length; j++ ){
              if ( ! tableModel.getValueAt(i, columns[j]).equals( data[j] )) {
                  // Reset so that a row matching only some of the columns is not returned.
                  foundRow = -1;
                  break;
              }
           }

           if ( foundRow >= 0 )
              return foundRow;
        }
        
        return foundRow;
    }


    private void setHorizontalAlignment(int index,int alignment) {
        columnAlignment[index] = alignment;
    }
    public void setAlignmentAtCenter(int index) {
        setHorizontalAlignment(index,SwingConstants.CENTER);
    }
    public void setAlignmentAtRight(int index) {
        setHorizontalAlignment(index,SwingConstants.RIGHT);
    }
    public void setBackgroundColors(Color color) {
        // The viewport colour shows only where no rows or columns cover it; the cells keep the
        // renderer's white.
        pane.getViewport().setBackground(color);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
        returnLabel.setOpaque(true);
        returnLabel.setHorizontalAlignment(columnAlignment[column]);
        returnLabel.setBackground(Color.WHITE);
        returnLabel.setForeground(Color.BLACK);
        returnLabel.setFont(table.getFont());
        returnLabel.setText((value == null) ? "" : value.toString());
        return returnLabel;
    }

}
