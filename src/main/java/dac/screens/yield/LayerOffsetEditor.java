package dac.screens.yield;

import java.util.List;
import java.util.Locale;

/**
 * Sets the layer offset (XOF) of a device, or of the device and its linked MGFs, in hundredths
 * of a percent. Apply hands back the changed rows in a list that the screen may shorten.
 * Devices that are not on line stay gray and closed.
 */
public class LayerOffsetEditor extends ModalEditor {

    private static final long serialVersionUID = 1L;

    public interface Listener {
        void applyOffsets(List<DownloadValue> offsets);

        void cancelEditor();
    }

    private final short[] ids;
    private final int[] offsets;
    private final boolean[] edited;
    private final XCField[] fields;
    private Listener listener;

    public LayerOffsetEditor(short[] deviceIds, int[] offsets, boolean[] online) {
        super(getMsg("Set Layer Offset"), 6);
        ids = deviceIds;
        this.offsets = offsets.clone();
        edited = new boolean[ids.length];
        fields = new XCField[ids.length];
        for (int i = 0; i < ids.length; i++) {
            int row = i;
            fields[i] = createField(online[i], 110, () -> edit(row));
            addRow(getMsg("Layer") + " " + ids[i], fields[i]);
        }
        addButtons(() -> listener.applyOffsets(changedValues(ids, edited, i -> this.offsets[i])),
                () -> listener.cancelEditor());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the offsets and marks the first row that can be edited. */
    public void initOffsets() {
        boolean marked = false;
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(format(offsets[i]));
            boolean mark = !marked && fields[i].isEnabled();
            marked |= mark;
            mark(fields[i], mark);
        }
    }

    private void edit(int row) {
        openPad(fields[row], getMsg("Set Layer Offset") + ": " + ids[row], 2, 10000, offsets[row], value -> {
            offsets[row] = (int) Math.round(value * 100);
            edited[row] = true;
            fields[row].setText(format(offsets[row]));
        });
    }

    private static String format(int hundredths) {
        return String.format(Locale.ENGLISH, "%.2f %%", hundredths / 100.0);
    }
}
