package dac.screens.yield;

import dac.G2Prefs;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the SG of a layer's materials when the layer SG is calculated from the recipe. The table
 * has a row per named material (name, SG) and a last row with the blended SG of the layer,
 * 1 / Σ(share / SG), which the screen reads on Apply. A row opens the keypad on the modal pane.
 */
public class MaterialSGEditor extends ModalEditor implements InternalFrameListener {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        void cancelEditor();

        void applyChanges();
    }

    private final List<String> names = new ArrayList<>();
    private final List<Double> sgs = new ArrayList<>();
    private final DefaultTableModel model;
    private final JTable table;
    private final NumberFormat nf3 = NumberFormat.getInstance(Locale.ENGLISH);
    private LineDevice device;
    private Listener listener;

    /** The modal pane is where the screen shows the editor, so the keypad finds it as the parent. */
    public MaterialSGEditor(ModalGlassPane modalPane) {
        super(getMsg("Material SG"), 4);
        nf3.setMinimumFractionDigits(3);
        nf3.setMaximumFractionDigits(3);

        model = new DefaultTableModel(new Object[] { getMsg("Material"), getMsg("Specific Gravity") }, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(model);
        table.setFont(G2Prefs.LABEL_FONT);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && row < names.size()) {
                    edit(row);
                }
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
        addButtons(() -> listener.applyChanges(), () -> listener.cancelEditor());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Lists the device's named materials with their SGs, and the blended SG below them. */
    public void setLineDevice(LineDevice device) {
        closePad();
        this.device = device;
        names.clear();
        sgs.clear();
        model.setRowCount(0);
        for (int i = 0; i < 12; i++) {
            String name = device.getMatName(i).trim();
            if (name.length() != 0 && !names.contains(name)) {
                names.add(name);
                sgs.add(device.getMatSG(i) / 1000.0);
                model.addRow(new Object[] { name, nf3.format(device.getMatSG(i) / 1000.0) });
            }
        }
        model.addRow(new Object[] { getMsg("Blend SG"), "" });
        showBlend();
    }

    public LineDevice getLineDevice() {
        return device;
    }

    public JTable getMaterialTable() {
        return table;
    }

    private void edit(int row) {
        openPad(null, getMsg("Set Gravity") + ": " + names.get(row), 3, 100000000L,
                Math.round(sgs.get(row) * 1000), value -> {
                    sgs.set(row, value);
                    model.setValueAt(nf3.format(value), row, 1);
                    showBlend();
                });
    }

    /** The last row: the device's blend SG with the SGs of the table. */
    private void showBlend() {
        double blend = device.calculateSG(i -> sgs.get(names.indexOf(device.getMatName(i).trim())));
        model.setValueAt(nf3.format(blend), names.size(), 1);
    }

    /** The editor is cancelled when the screen is iconified or closed under it. */
    @Override
    public void internalFrameIconified(InternalFrameEvent e) {
        if (getParent() != null) {
            closePad();
            listener.cancelEditor();
        }
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
        internalFrameIconified(e);
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeiconified(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent e) {
    }
}
