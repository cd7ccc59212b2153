/*
 * STAND-IN: part of the stand-in server under stubs/, which replaces the real server that commands
 * the blenders (that server is not rebuilt). It only keeps and reports values.
 */
package standin;

import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderKey;
import dac.data.G2Record;
import dac.data.LineKey;
import dac.data.SetupKey;
import dac.data.filters.ActivityFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

/**
 * The stand-in's records in an H2 database held in memory: blenders (table code 0, column id),
 * lines (3, column name, trimmed), server setup (7, column id) and activity (14). Blender, line and
 * setup records are stored as serialized objects beside their key column. Activity records are
 * stored as columns, with the record time split into year, month (1..12), day, hour, minute,
 * second and millisecond in the default time zone, as Util.getSQLTime counts them, so that the
 * client's WHERE clauses run unchanged.
 */
final class Store implements AutoCloseable {

    /** H2 2.x treats these column names as keywords unless told otherwise. */
    private static final String URL = "jdbc:h2:mem:;NON_KEYWORDS=YEAR,MONTH,DAY,HOUR,MINUTE,SECOND";

    private final Connection db;

    Store() throws SQLException {
        db = DriverManager.getConnection(URL);
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE blenders (id SMALLINT PRIMARY KEY, rec VARBINARY)");
            s.execute("CREATE TABLE lines (name VARCHAR(20) PRIMARY KEY, rec VARBINARY)");
            s.execute("CREATE TABLE setup (id INT PRIMARY KEY, rec VARBINARY)");
            // The time parts are BIGINT: the client's clause multiplies day by 10^9.
            s.execute("CREATE TABLE activity (party SMALLINT, type INT, subtype INT, year BIGINT,"
                    + " month BIGINT, day BIGINT, hour BIGINT, minute BIGINT, second BIGINT,"
                    + " millisecond BIGINT, ms BIGINT, attr SMALLINT, newval BIGINT)");
        }
    }

    /** The data of the record with the key, or null when there is none (blenders, lines, setup). */
    Object get(int table, Object key) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT rec FROM " + table(table) + " WHERE "
                + column(table) + " = ?")) {
            ps.setObject(1, keyValue(table, key));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? object(rs.getBytes(1)) : null;
            }
        }
    }

    /**
     * Adds the record, or replaces the one with the same key. An activity record is only added:
     * the server gives each its own millisecond.
     */
    void put(int table, Object key, Object data) throws SQLException {
        if (table == 14) {
            ActivityKey k = (ActivityKey) key;
            ActivityData d = (ActivityData) data;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(k.getTime());
            try (PreparedStatement ps = db.prepareStatement(
                    "INSERT INTO activity VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setShort(1, d.getParty());
                ps.setInt(2, k.getSource());
                ps.setInt(3, k.getType());
                ps.setInt(4, c.get(Calendar.YEAR));
                ps.setInt(5, c.get(Calendar.MONTH) + 1);
                ps.setInt(6, c.get(Calendar.DAY_OF_MONTH));
                ps.setInt(7, c.get(Calendar.HOUR_OF_DAY));
                ps.setInt(8, c.get(Calendar.MINUTE));
                ps.setInt(9, c.get(Calendar.SECOND));
                ps.setInt(10, c.get(Calendar.MILLISECOND));
                ps.setLong(11, k.getTime());
                ps.setShort(12, d.getAttribute());
                ps.setLong(13, d.getNewValue());
                ps.executeUpdate();
            }
            return;
        }
        delete(table, key);
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO " + table(table) + " VALUES (?, ?)")) {
            ps.setObject(1, keyValue(table, key));
            ps.setBytes(2, bytes(data));
            ps.executeUpdate();
        }
    }

    /** Removes the record (blenders, lines, setup); false when there was none. */
    boolean delete(int table, Object key) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM " + table(table) + " WHERE "
                + column(table) + " = ?")) {
            ps.setObject(1, keyValue(table, key));
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * At most the filter's maximum number of records that match its WHERE clause, which runs as it
     * is given, in key order. An activity query (always an ActivityFilter) also bounds the time by
     * its upper time.
     */
    QueryResult query(int table, GenericFilter filter) throws SQLException {
        String where = filter.getWhere();
        String sql = table == 14
                ? "SELECT ms, type, subtype, party, attr, newval FROM activity WHERE (" + where + ")"
                        + " AND ms <= ? ORDER BY ms, type, subtype, party LIMIT ?"
                : "SELECT " + column(table) + ", rec FROM " + table(table) + " WHERE (" + where + ") ORDER BY "
                        + column(table) + " LIMIT ?";
        QueryResult result = new QueryResult();
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            int i = 1;
            if (table == 14) {
                ps.setLong(i++, ((ActivityFilter) filter).getUpperTime());
            }
            ps.setInt(i, filter.getMaxRecords());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(table == 14 ? activity(rs) : new G2Record(key(table, rs), object(rs.getBytes(2))));
                }
            }
        }
        return result;
    }

    @Override
    public void close() throws SQLException {
        db.close();
    }

    /** An activity row (ms, type, subtype, party, attr, newval) as its key and data. */
    private static G2Record activity(ResultSet rs) throws SQLException {
        ActivityKey k = new ActivityKey();
        k.setTime(rs.getLong(1));
        k.setSource(rs.getInt(2));
        k.setType(rs.getInt(3));
        ActivityData d = new ActivityData();
        d.setParty(rs.getShort(4));
        d.setAttribute(rs.getShort(5));
        d.setNewValue(rs.getLong(6));
        return new G2Record(k, d);
    }

    private static String table(int table) throws SQLException {
        switch (table) {
            case 0: return "blenders";
            case 3: return "lines";
            case 7: return "setup";
            default: throw new SQLException("no table " + table);
        }
    }

    private static String column(int table) {
        return table == 3 ? "name" : "id";
    }

    /** The key column's value: a blender id, a trimmed line name or a setup id. */
    private static Object keyValue(int table, Object key) {
        switch (table) {
            case 0: return ((BlenderKey) key).getId();
            case 3: return ((LineKey) key).getName().trim();
            default: return ((SetupKey) key).getId();
        }
    }

    private static Object key(int table, ResultSet rs) throws SQLException {
        switch (table) {
            case 0: return new BlenderKey(rs.getShort(1));
            case 3: return new LineKey(rs.getString(1));
            default: return new SetupKey(rs.getInt(1));
        }
    }

    private static byte[] bytes(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static Object object(byte[] b) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deep copy, so that what is queued or handed out does not change with the live object. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        return (T) object(bytes(o));
    }
}
