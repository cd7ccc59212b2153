package com.maguire.gg.client;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The client's copy of the blender table (code 0). G2Client loads it when it connects, hands it
 * every database action before the screens see it, and clears it when it disconnects. It is used
 * on the event dispatch thread.
 */
public final class MachineList {

    private static final MachineList INSTANCE = new MachineList();

    private final Map<Short, MachineItem> items = new TreeMap<>();

    private MachineList() {
    }

    public static MachineList get() {
        return INSTANCE;
    }

    /** Replaces the list with every blender of the server. */
    public void load(ServerConnection connection) throws RemoteException {
        QueryResult r = connection.server.multiRequest(connection.clientId, 0,
                new GenericFilter(new BlenderKey(), new BlenderData(), "id > 0", 255));
        items.clear();
        if (r.result == 0) {
            for (G2Record record : r) {
                BlenderKey key = (BlenderKey) record.key;
                items.put(key.getId(), new MachineItem(key, (BlenderData) record.data));
            }
        }
    }

    /** Applies a blender record that was written or deleted; other tables are ignored. */
    public void databaseActionPerformed(DatabaseAction action) {
        if (action.getDatabaseCode() != 0) {
            return;
        }
        BlenderKey key = (BlenderKey) action.getKey();
        if (action.getMethod() == DatabaseMethod.DELETE) {
            items.remove(key.getId());
        } else if (action.getMethod().isUpdate()) {
            items.put(key.getId(), new MachineItem(key, (BlenderData) action.getData()));
        }
    }

    public void clear() {
        items.clear();
    }

    /** The blender with that id, or null. */
    public MachineItem find(short id) {
        return items.get(id);
    }
}
