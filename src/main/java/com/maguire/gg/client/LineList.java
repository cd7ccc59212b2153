package com.maguire.gg.client;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;

import javax.swing.AbstractListModel;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * The client's copy of the line table (code 3), as a list model. G2Client loads it when it
 * connects, hands it every database action before the screens see it, and clears it when it
 * disconnects. It is changed on the event dispatch thread, where it fires its list events.
 */
public final class LineList extends AbstractListModel<LineItem> {
    private static final long serialVersionUID = 1L;

    private static final LineList INSTANCE = new LineList();

    private final List<LineItem> items = new ArrayList<>();

    private LineList() {
    }

    public static LineList get() {
        return INSTANCE;
    }

    /** Replaces the list with every line of the server, in key order. */
    public void load(ServerConnection connection) throws RemoteException {
        QueryResult r = connection.server.multiRequest(connection.clientId, 3,
                new GenericFilter(new LineKey(), new LineData(), "name <> ''", 255));
        clear();
        if (r.result == 0) {
            for (G2Record record : r) {
                items.add(new LineItem((LineKey) record.key, (LineData) record.data));
            }
        }
        if (!items.isEmpty()) {
            fireIntervalAdded(this, 0, items.size() - 1);
        }
    }

    /**
     * Applies a line record that was written (replaced in place, or added at the end) or deleted;
     * other tables are ignored.
     */
    public void databaseActionPerformed(DatabaseAction action) {
        if (action.getDatabaseCode() != 3) {
            return;
        }
        LineKey key = (LineKey) action.getKey();
        int i = indexOf(key.getName());
        if (action.getMethod() == DatabaseMethod.DELETE) {
            if (i >= 0) {
                items.remove(i);
                fireIntervalRemoved(this, i, i);
            }
        } else if (action.getMethod().isUpdate()) {
            LineItem item = new LineItem(key, (LineData) action.getData());
            if (i >= 0) {
                items.set(i, item);
                fireContentsChanged(this, i, i);
            } else {
                items.add(item);
                fireIntervalAdded(this, items.size() - 1, items.size() - 1);
            }
        }
    }

    public void clear() {
        int size = items.size();
        items.clear();
        if (size > 0) {
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    /** The line whose trimmed name equals the trimmed name given, or null. */
    public LineItem find(String name) {
        int i = indexOf(name);
        return i < 0 ? null : items.get(i);
    }

    private int indexOf(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key.getName().trim().equals(name.trim())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public LineItem getElementAt(int index) {
        return items.get(index);
    }
}
