/*
 * STAND-IN: this is not the real server. The real server commands the gravimetric blenders and is
 * not rebuilt; this plain stand-in under stubs/ lets the client run. It holds a small plant read
 * from a data file (stubs/standin/plant.properties), keeps every value it is sent and reports it
 * back. There are no devices: device events are typed on its console.
 *
 * Start: java standin.StandInServer <plant file> [port, default 1099]
 * It binds itself as "RemoteServer" in an RMI registry on that port on this machine.
 *
 * Console commands (one a line; tests call command(String) in-process):
 *   alarm <id> <code>      set the blender's alarm byte: a code (5 or 0x05), 0x80 + code = silenced,
 *                          0 = cleared; posts actions 123 and 14 and writes an activity record
 *   state <id> <state>     ON_LINE, OFF_LINE or DISABLED; posts action 0
 *   rate <id> <rate>       steady rate in native units per hour (tenths of a gram); posts action 123
 */
package standin;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import com.maguire.gg.common.XCMode;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.ExtrusionDeviceState;
import dac.data.ExtrusionLineData;
import dac.data.ExtrusionLineState;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetThruput;
import dac.remote.RemoteGetTotals;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.TrimSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The stand-in RemoteServer. Blender, line, setup and activity records live in the Store; the live
 * values of each blender (its ShadowBlender) and of each line (its ExtrusionLineState, layer
 * offsets and trim) live here. Every change is posted to each registered client's queue as the
 * database actions the screens listen to: 0 blender record, 3 line record, 7 setup, 14 activity,
 * 123 shadow blender, 99999 line state, and ResponseKey.RESPONSE for a command's event id.
 */
public class StandInServer implements RemoteServer {

    private static final String NAME = "RemoteServer";
    /** Milliseconds between two reports of the devices' live values. */
    private static final int REPORT_MS = 3000;
    private static final String HELP = "commands: alarm <id> <code|0x80+code|0> | state <id> ON_LINE|OFF_LINE|DISABLED"
            + " | rate <id> <native units/hour>";

    /** The live values of one line. Names are kept trimmed. */
    private static final class Line {
        final ExtrusionLineState state;
        final Map<Short, Integer> offsets = new HashMap<>();
        TrimSettings trim = new TrimSettings(0.0, -1);

        Line(String name) {
            state = new ExtrusionLineState(name);
        }
    }

    private final Store store;
    private final Map<Short, ShadowBlender> shadows = new HashMap<>();
    private final Map<Short, String> versions = new HashMap<>();
    private final Map<Short, int[]> xtCache = new HashMap<>();
    private final Map<String, Line> lines = new HashMap<>();
    private final Map<RemoteClientId, List<DatabaseAction>> queues = new LinkedHashMap<>();
    private long lastActivityTime;
    private Registry registry;
    private boolean ownRegistry;
    private final Timer reports = new Timer("stand-in device reports", true);

    private StandInServer() throws SQLException {
        store = new Store();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java standin.StandInServer <plant file> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1099;
        StandInServer server = start(port, Path.of(args[0]));
        System.out.println("Stand-in server bound as " + NAME + " on port " + port + ". " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.isBlank()) {
                System.out.println(server.command(line));
            }
        }
        // Without a console the server keeps running until it is killed.
    }

    /** Loads the plant and binds the server in a registry on the port (made here if there is none). */
    public static StandInServer start(int port, Path plantFile) throws Exception {
        StandInServer server = new StandInServer();
        try (Reader r = Files.newBufferedReader(plantFile)) {
            Properties p = new Properties();
            p.load(r);
            server.load(p);
        }
        // The exported stub carries the host that clients call; the stand-in serves this machine
        // only, so it names localhost unless -Djava.rmi.server.hostname says otherwise.
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        RemoteServer stub = (RemoteServer) UnicastRemoteObject.exportObject(server, 0);
        try {
            server.registry = LocateRegistry.createRegistry(port);
            server.ownRegistry = true;
        } catch (RemoteException e) {
            server.registry = LocateRegistry.getRegistry(port);
        }
        server.registry.rebind(NAME, stub);
        server.reports.schedule(new TimerTask() {
            @Override
            public void run() {
                server.report();
            }
        }, REPORT_MS, REPORT_MS);
        return server;
    }

    /**
     * Blenders on line and the lines' extrusion control report their live values all the time,
     * not only when they change; the screens rely on these reports to bring every layer up to date.
     */
    private synchronized void report() {
        for (ShadowBlender sb : shadows.values()) {
            BlenderData d = blender(sb.getId());
            if (d != null && d.getState() == DeviceState.ON_LINE) {
                changed(sb);
            }
        }
        for (Line line : lines.values()) {
            changed(line);
        }
    }

    /** Unbinds and unexports the server (and the registry it made), and drops its database. */
    public synchronized void stop() throws RemoteException, SQLException {
        reports.cancel();
        try {
            registry.unbind(NAME);
        } catch (NotBoundException e) {
            // already gone
        }
        UnicastRemoteObject.unexportObject(this, true);
        if (ownRegistry) {
            try {
                UnicastRemoteObject.unexportObject(registry, true);
            } catch (NoSuchObjectException e) {
                // already gone
            }
        }
        store.close();
    }

    // ---------------------------------------------------------------------------------------
    // Plant file
    // ---------------------------------------------------------------------------------------

    private void load(Properties p) throws SQLException {
        long now = System.currentTimeMillis();
        for (int n : ids(p, "blender.")) {
            short id = (short) n;
            String b = "blender." + id + ".";
            BlenderData d = new BlenderData();
            ShadowBlender sb = new ShadowBlender(id);
            d.setDesc(p.getProperty(b + "desc", ""));
            d.setState(DeviceState.valueOf(p.getProperty(b + "state", "ON_LINE")));
            d.setDeviceType(DeviceType.valueOf(p.getProperty(b + "type", "BLENDER")));
            sb.setDeviceType(d.getDeviceType());
            sb.setXCMode(XCMode.valueOf(p.getProperty(b + "mode", "OFF")));
            long tagTime = now - Long.parseLong(p.getProperty(b + "tagtime", "0")) * 60000L;
            for (int tag = 1; tag < 8; tag++) {
                String value = p.getProperty(b + "tag." + tag);
                if (value != null) {
                    d.setTagValue(value.trim(), tag);
                    d.setChangeTagTime(tagTime, tag);
                }
            }
            for (int slot = 0; slot < 12; slot++) {
                String[] f = fields(p.getProperty(b + "slot." + (slot + 1), ""), 5);
                d.setMatCode(f[0], slot);
                d.setMatType(f[1].isEmpty() ? MaterialType.OFF : MaterialType.valueOf(f[1]), slot);
                d.setMatSetting((short) num(f[2]), slot);
                sb.setHopperSetting((short) num(f[2]), slot);
                sb.setTotal(num(f[4]), slot);
            }
            for (String name : p.stringPropertyNames()) {
                if (name.startsWith(b + "param.")) {
                    parameter(sb, name.substring((b + "param.").length()), (int) num(p.getProperty(name)));
                }
            }
            sb.setSteadyRate(num(p.getProperty(b + "rate", "0")));
            sb.setThruput(sb.getSteadyRate());
            sb.setCalculatedThruput(num(p.getProperty(b + "hourrate", "0")));
            double yield = Double.parseDouble(p.getProperty(b + "yield", "0").trim());
            sb.setYield((int) Math.round(yield));
            sb.setYieldExtended(yield);
            sb.setAlarm((int) num(p.getProperty(b + "alarm", "0")));
            sb.setLastAlarm(sb.getAlarm());
            sb.setECStatus(new ECStatus(flag(p, b + "locked"), flag(p, b + "steady"), flag(p, b + "grams")));
            List<Short> mgf = new ArrayList<>();
            for (String s : fields(p.getProperty(b + "mgf", ""), 0)) {
                mgf.add((short) num(s));
            }
            d.setMgfIds(mgf.toArray(new Short[0]));
            d.setLiwAlternate((short) num(p.getProperty(b + "liw", "0")));
            String[] xt = fields(p.getProperty(b + "xt", ""), 12);
            int[] div = new int[12];
            for (int i = 0; i < 12; i++) {
                div[i] = xt[i].isEmpty() ? 1 : (int) num(xt[i]);
            }
            xtCache.put(id, div);
            versions.put(id, p.getProperty(b + "version", "").trim());
            shadows.put(id, sb);
            store.put(0, new BlenderKey(id), d);
        }
        for (int n : ids(p, "line.")) {
            String l = "line." + n + ".";
            String name = new LineKey(p.getProperty(l + "name", "")).getName().trim();
            LineData d = new LineData();
            String[] devices = fields(p.getProperty(l + "devices", ""), 12);
            for (int i = 0; i < 12; i++) {
                d.setId((short) num(devices[i]), i);
            }
            String[] rules = fields(p.getProperty(l + "rules", ""), 3);
            for (int i = 0; i < 3; i++) {
                d.setRule((int) num(rules[i]), i);
            }
            d.setSpecificGravity((int) num(p.getProperty(l + "sg", "0")));
            d.setWidthType((int) num(p.getProperty(l + "widthtype", "0")));
            Line line = new Line(name);
            line.state.setTargetYield(Double.parseDouble(p.getProperty(l + "yield", "0").trim()));
            line.state.setTargetLineSpeed((int) num(p.getProperty(l + "speed", "0")));
            line.state.setTargetGauge(Float.parseFloat(p.getProperty(l + "gauge", "0").trim()));
            line.state.setGaugeWidth(Float.parseFloat(p.getProperty(l + "gaugewidth", "0").trim()));
            line.state.setSheetWidth(Float.parseFloat(p.getProperty(l + "sheetwidth", "0").trim()));
            line.state.setSheetWeight(Float.parseFloat(p.getProperty(l + "sheetweight", "0").trim()));
            for (int i : ids(p, l + "device.")) {
                short id = (short) i;
                // target percent (tenths), layer offset (hundredths), layer SG (thousandths); the
                // material SGs come from the blender's slots
                String[] f = fields(p.getProperty(l + "device." + id, ""), 3);
                ExtrusionDeviceState ds = new ExtrusionDeviceState();
                ds.setTargetPercent((int) num(f[0]));
                line.offsets.put(id, (int) num(f[1]));
                ds.setMachineSG((int) num(f[2]));
                String b = "blender." + id + ".";
                for (int slot = 0; slot < 12; slot++) {
                    ds.setMaterialSG((int) num(fields(p.getProperty(b + "slot." + (slot + 1), ""), 5)[3]), slot);
                }
                line.state.setDeviceState(id, ds);
            }
            String[] trim = fields(p.getProperty(l + "trim", ""), 2);
            line.trim = new TrimSettings(trim[0].isEmpty() ? 0.0 : Double.parseDouble(trim[0]),
                    trim[1].isEmpty() ? -1 : (int) num(trim[1]));
            lines.put(name, line);
            store.put(3, new LineKey(name), d);
        }
        for (int id : ids(p, "setup.")) {
            String value = p.getProperty("setup." + id).trim();
            SetupData d = new SetupData();
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                d.setB(Boolean.parseBoolean(value));
            } else {
                d.setInt((int) num(value));
            }
            store.put(7, new SetupKey(id), d);
        }
    }

    /** The numbers that follow the prefix in the property names, e.g. 2 in "blender.2.desc". */
    private static TreeSet<Integer> ids(Properties p, String prefix) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                String rest = name.substring(prefix.length());
                int dot = rest.indexOf('.');
                ids.add(Integer.parseInt(dot < 0 ? rest : rest.substring(0, dot)));
            }
        }
        return ids;
    }

    /** Comma separated fields, trimmed, padded with blanks to at least n. */
    private static String[] fields(String s, int n) {
        String[] f = s.isBlank() ? new String[0] : s.split(",", -1);
        String[] out = Arrays.copyOf(f, Math.max(n, f.length));
        for (int i = 0; i < out.length; i++) {
            out[i] = out[i] == null ? "" : out[i].trim();
        }
        return out;
    }

    private static long num(String s) {
        return s == null || s.isBlank() ? 0 : Long.decode(s.trim());
    }

    private static boolean flag(Properties p, String name) {
        return Boolean.parseBoolean(p.getProperty(name, "false").trim());
    }

    // ---------------------------------------------------------------------------------------
    // Clients and actions
    // ---------------------------------------------------------------------------------------

    @Override
    public synchronized RemoteClientId registerClient() {
        RemoteClientId id = new RemoteClientId();
        queues.put(id, new ArrayList<>());
        return id;
    }

    @Override
    public synchronized List<DatabaseAction> getDatabaseActions(RemoteClientId clientId) {
        List<DatabaseAction> queue = queues.get(clientId);
        if (queue == null) {
            return new ArrayList<>();
        }
        List<DatabaseAction> out = new ArrayList<>(queue);
        queue.clear();
        return out;
    }

    @Override
    public long getServerTime() {
        return System.currentTimeMillis();
    }

    /** Queues a copy of the action for every registered client. */
    private void post(int code, DatabaseMethod method, Object key, Object data) {
        DatabaseAction action = Store.copy(new DatabaseAction(code, method, key, data));
        for (List<DatabaseAction> queue : queues.values()) {
            queue.add(action);
        }
    }

    /** Posts the blender's live values; the alarm did not change, so the last alarm is the alarm. */
    private void changed(ShadowBlender sb) {
        sb.setLastAlarm(sb.getAlarm());
        post(123, DatabaseMethod.WRITE, new BlenderKey(sb.getId()), sb);
    }

    private void changed(Line line) {
        post(99999, DatabaseMethod.WRITE, new LineKey(line.state.getName()), new ExtrusionLineData(line.state));
    }

    /** Answers a command's event id (none for a blank id) and returns the result. */
    private boolean respond(String eventId, int code, boolean done) {
        if (eventId != null && !eventId.isEmpty()) {
            post(ResponseKey.RESPONSE, DatabaseMethod.WRITE, new ResponseKey(eventId, code), done);
        }
        return done;
    }

    // ---------------------------------------------------------------------------------------
    // Records
    // ---------------------------------------------------------------------------------------

    @Override
    public synchronized RemoteRecord remoteRequest(RemoteClientId clientId, int tableCode, DatabaseMethod method,
            Object key, Object data) {
        try {
            switch (method) {
                case GET:
                    Object found = store.get(tableCode, key);
                    return found == null ? new RemoteRecord(1, key, data) : new RemoteRecord(0, key, found);
                case WRITE:
                    store.put(tableCode, key, data);
                    if (tableCode == 0) {
                        shadows.computeIfAbsent(((BlenderKey) key).getId(), ShadowBlender::new)
                                .setDeviceType(((BlenderData) data).getDeviceType());
                    } else if (tableCode == 3) {
                        String name = ((LineKey) key).getName().trim();
                        lines.computeIfAbsent(name, Line::new);
                    }
                    post(tableCode, method, key, data);
                    return new RemoteRecord(0, key, data);
                default:
                    if (!store.delete(tableCode, key)) {
                        return new RemoteRecord(1, key, data);
                    }
                    if (tableCode == 0) {
                        shadows.remove(((BlenderKey) key).getId());
                    } else if (tableCode == 3) {
                        lines.remove(((LineKey) key).getName().trim());
                    }
                    post(tableCode, method, key, data);
                    return new RemoteRecord(0, key, data);
            }
        } catch (SQLException | RuntimeException e) {
            System.err.println("(StandInServer:remoteRequest) " + e);
            return new RemoteRecord(-1, key, data);
        }
    }

    @Override
    public synchronized QueryResult multiRequest(RemoteClientId clientId, int tableCode, GenericFilter filter) {
        try {
            return store.query(tableCode, filter);
        } catch (SQLException e) {
            System.err.println("(StandInServer:multiRequest) " + e);
            QueryResult r = new QueryResult();
            r.result = -1;
            return r;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Blender values
    // ---------------------------------------------------------------------------------------

    @Override
    public synchronized ShadowBlender getShadowBlender(RemoteClientId clientId, short blenderId) {
        ShadowBlender sb = shadows.get(blenderId);
        return sb == null ? null : Store.copy(sb);
    }

    @Override
    public synchronized long getCalculatedThruput(short blenderId) {
        ShadowBlender sb = shadows.get(blenderId);
        return sb == null ? 0 : sb.getCalculatedThruput();
    }

    @Override
    public synchronized long getSteadyRate(short blenderId) {
        ShadowBlender sb = shadows.get(blenderId);
        return sb == null ? -1 : sb.getSteadyRate();
    }

    @Override
    public synchronized int[] getXtCache(short blenderId) {
        int[] div = xtCache.get(blenderId);
        if (div == null) {
            div = new int[12];
            Arrays.fill(div, 1);
        }
        return div.clone();
    }

    @Override
    public synchronized RemoteGetSettings remoteGetSettings(short blenderId) {
        RemoteGetSettings r = new RemoteGetSettings();
        ShadowBlender sb = shadows.get(blenderId);
        BlenderData d = blender(blenderId);
        if (sb != null && d != null) {
            r.result = true;
            for (int i = 0; i < 12; i++) {
                r.types[i] = d.getMatType(i);
                r.settings[i] = sb.getHopperSetting(i);
            }
        }
        return r;
    }

    @Override
    public synchronized RemoteGetThruput remoteGetThruput(short deviceId) {
        RemoteGetThruput r = new RemoteGetThruput();
        ShadowBlender sb = shadows.get(deviceId);
        if (sb == null) {
            r.thruput = -1;
        } else {
            r.thruput = sb.getThruput();
            r.ecStatus = sb.getECStatus();
        }
        return r;
    }

    @Override
    public synchronized RemoteGetTotals remoteGetTotals(short blenderId) {
        RemoteGetTotals r = new RemoteGetTotals();
        ShadowBlender sb = shadows.get(blenderId);
        if (sb != null) {
            r.result = true;
            r.totals = sb.getTotals().clone();
        }
        return r;
    }

    @Override
    public synchronized int getCPL(short deviceId) {
        ShadowBlender sb = shadows.get(deviceId);
        return sb == null ? 0 : sb.getCPL();
    }

    @Override
    public synchronized int getPTR(short deviceId) {
        ShadowBlender sb = shadows.get(deviceId);
        return sb == null ? 0 : sb.getAvgPTR();
    }

    @Override
    public synchronized int getParameter(short deviceId, String code) {
        ShadowBlender sb = shadows.get(deviceId);
        return sb == null ? 0 : sb.getPValue(code);
    }

    @Override
    public synchronized boolean hasParameter(short deviceId, String code) {
        ShadowBlender sb = shadows.get(deviceId);
        return sb != null && sb.hasParameter(code);
    }

    @Override
    public synchronized VersionInfo getVersion(short deviceId) {
        return new VersionInfo(versions.getOrDefault(deviceId, ""));
    }

    @Override
    public synchronized XCMode getXCMode(short deviceId) {
        ShadowBlender sb = shadows.get(deviceId);
        return sb == null ? XCMode.OFF : sb.getXCMode();
    }

    private BlenderData blender(short id) {
        try {
            return (BlenderData) store.get(0, new BlenderKey(id));
        } catch (SQLException e) {
            System.err.println("(StandInServer:blender) " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Device commands
    // ---------------------------------------------------------------------------------------

    /** Stores a device parameter; PTR, CPL and XCV are also the blender's average PTR, CPL and voltage. */
    private static void parameter(ShadowBlender sb, String code, int value) {
        sb.setPValue(code, value);
        if (code.equals("PTR")) {
            sb.setAvgPTR(value);
        } else if (code.equals("CPL")) {
            sb.setCPL(value);
        } else if (code.equals("XCV")) {
            sb.setVoltage(value);
        }
    }

    @Override
    public synchronized boolean sendParameter(RemoteClientId clientId, short deviceId, String code, int value,
            String eventId) {
        ShadowBlender sb = shadows.get(deviceId);
        if (sb == null) {
            return respond(eventId, 6, false);
        }
        parameter(sb, code, value);
        if (code.equals("XOF")) {
            // the XOF parameter is the device's layer offset on its lines
            for (Line line : lines.values()) {
                if (line.state.getDeviceState(deviceId) != null) {
                    line.offsets.put(deviceId, value);
                }
            }
        }
        if (code.equals("XCV")) {
            // a layer voltage takes the layer out of throughput control
            lock(sb, false);
        }
        changed(sb);
        return respond(eventId, 6, true);
    }

    @Override
    public synchronized boolean sendThruput(RemoteClientId clientId, short deviceId, long thruput, String eventId) {
        ShadowBlender sb = shadows.get(deviceId);
        if (sb == null) {
            return respond(eventId, 3, false);
        }
        setThruput(sb, thruput);
        return respond(eventId, 3, true);
    }

    @Override
    public synchronized boolean sendThruputExtended(RemoteClientId clientId, short deviceId, long thruput,
            String eventId) {
        return sendThruput(clientId, deviceId, thruput, eventId);
    }

    private void setThruput(ShadowBlender sb, long thruput) {
        sb.setThruput(thruput);
        sb.setSteadyRate(thruput);
        changed(sb);
    }

    @Override
    public synchronized boolean sendLayerOffsets(RemoteClientId clientId, String lineName, short[] deviceIds,
            int[] offsets, String[] eventIds) {
        Line line = line(lineName);
        boolean all = true;
        for (int i = 0; i < deviceIds.length; i++) {
            ShadowBlender sb = shadows.get(deviceIds[i]);
            boolean done = line != null && sb != null;
            if (done) {
                line.offsets.put(deviceIds[i], offsets[i]);
                // an MGF holds its layer offset in hopper setting 11
                sb.setHopperSetting((short) offsets[i], 11);
                changed(sb);
            }
            all &= respond(eventIds[i], 9, done);
        }
        return all;
    }

    @Override
    public synchronized boolean lineLockDevice(RemoteClientId clientId, String lineName, short deviceId,
            String eventId) {
        return lineLock(lineName, deviceId, true, eventId);
    }

    @Override
    public synchronized boolean lineUnlockDevice(RemoteClientId clientId, String lineName, short deviceId,
            String eventId) {
        return lineLock(lineName, deviceId, false, eventId);
    }

    private boolean lineLock(String lineName, short deviceId, boolean locked, String eventId) {
        ShadowBlender sb = shadows.get(deviceId);
        if (sb == null || line(lineName) == null) {
            return respond(eventId, 3, false);
        }
        lock(sb, locked);
        changed(sb);
        return respond(eventId, 3, true);
    }

    private static void lock(ShadowBlender sb, boolean locked) {
        ECStatus s = sb.getECStatus();
        sb.setECStatus(new ECStatus(locked, s.isSteady(), s.isGrams()));
    }

    @Override
    public synchronized boolean setDownStreamRate(RemoteClientId clientId, short masterId, int rate, String eventId) {
        // the downstream rate is the line's target speed count (speed per minute * CPL / 60)
        boolean done = false;
        for (Line line : mastered(masterId)) {
            line.state.setTargetLineSpeed(rate);
            changed(line);
            done = true;
        }
        return respond(eventId, 4, done);
    }

    /** The lines whose master is the device. */
    private List<Line> mastered(short deviceId) {
        List<Line> mastered = new ArrayList<>();
        for (Line line : lines.values()) {
            ShadowBlender master = master(line);
            if (master != null && master.getId() == deviceId) {
                mastered.add(line);
            }
        }
        return mastered;
    }

    @Override
    public synchronized boolean setDownStreamVoltage(RemoteClientId clientId, short masterId, int volts,
            String eventId) {
        ShadowBlender sb = shadows.get(masterId);
        if (sb == null) {
            return respond(eventId, 5, false);
        }
        sb.setPValue("TCV", volts);
        changed(sb);
        return respond(eventId, 5, true);
    }

    @Override
    public synchronized boolean setTargetYield(RemoteClientId clientId, short deviceId, long yieldTenths,
            String eventId) {
        ShadowBlender sb = shadows.get(deviceId);
        if (sb == null) {
            return respond(eventId, 4, false);
        }
        setYield(sb, yieldTenths / 10.0);
        // the master's target yield is the target yield of its lines
        for (Line line : mastered(deviceId)) {
            line.state.setTargetYield(yieldTenths / 10.0);
            changed(line);
        }
        return respond(eventId, 4, true);
    }

    private void setYield(ShadowBlender sb, double yield) {
        sb.setYield((int) Math.round(yield));
        sb.setYieldExtended(yield);
        changed(sb);
    }

    // ---------------------------------------------------------------------------------------
    // Line commands and values
    // ---------------------------------------------------------------------------------------

    /** The line by either form of its name (20 characters padded, or trimmed); null if unknown. */
    private Line line(String name) {
        return name == null ? null : lines.get(name.trim());
    }

    private LineData lineData(Line line) {
        try {
            LineData d = (LineData) store.get(3, new LineKey(line.state.getName()));
            return d == null ? new LineData() : d;
        } catch (SQLException e) {
            System.err.println("(StandInServer:lineData) " + e);
            return new LineData();
        }
    }

    /** The first device of the line in a yield mode, else its first device; null when it has none. */
    private ShadowBlender master(Line line) {
        LineData d = lineData(line);
        ShadowBlender first = null;
        for (int i = 0; i < 12; i++) {
            ShadowBlender sb = shadows.get(d.getId(i));
            if (sb != null) {
                XCMode m = sb.getXCMode();
                if (m == XCMode.YIELD_D || m == XCMode.YIELD_X || m == XCMode.YIELD_T) {
                    return sb;
                }
                first = first == null ? sb : first;
            }
        }
        return first;
    }

    /** Changes the line, if it is known, and posts its state. */
    private void change(String lineName, Consumer<Line> c) {
        Line line = line(lineName);
        if (line != null) {
            c.accept(line);
            changed(line);
        }
    }

    /** A value of the line, or the default when the line is unknown. */
    private <T> T read(String lineName, Function<Line, T> f, T none) {
        Line line = line(lineName);
        return line == null ? none : f.apply(line);
    }

    private ExtrusionDeviceState device(Line line, short deviceId) {
        ExtrusionDeviceState s = line.state.getDeviceState(deviceId);
        if (s == null) {
            s = new ExtrusionDeviceState();
            line.state.setDeviceState(deviceId, s);
        }
        return s;
    }

    @Override
    public synchronized boolean setLineYield(RemoteClientId clientId, String lineName, short masterId,
            long yieldTenths, String eventId) {
        Line line = line(lineName);
        ShadowBlender sb = shadows.get(masterId);
        if (line == null || sb == null) {
            return respond(eventId, 4, false);
        }
        line.state.setTargetYield(yieldTenths / 10.0);
        setYield(sb, yieldTenths / 10.0);
        changed(line);
        return respond(eventId, 4, true);
    }

    @Override
    public synchronized boolean setTargetYield(RemoteClientId clientId, String lineName, double yield,
            String eventId) {
        Line line = line(lineName);
        if (line == null) {
            return respond(eventId, 4, false);
        }
        line.state.setTargetYield(yield);
        ShadowBlender master = master(line);
        if (master != null) {
            setYield(master, yield);
        }
        changed(line);
        return respond(eventId, 4, true);
    }

    @Override
    public synchronized boolean setTargetLineSpeed(RemoteClientId clientId, String lineName, double speed,
            String eventId) {
        Line line = line(lineName);
        if (line == null) {
            return respond(eventId, 4, false);
        }
        // speed is per second; the line holds the count whose speed per minute is count / CPL * 60
        ShadowBlender master = master(line);
        line.state.setTargetLineSpeed((int) Math.round(speed * (master == null ? 0 : master.getCPL())));
        changed(line);
        return respond(eventId, 4, true);
    }

    @Override
    public synchronized boolean setTargetThruput(RemoteClientId clientId, String lineName, double thruput,
            String eventId) {
        Line line = line(lineName);
        if (line == null) {
            return respond(eventId, 3, false);
        }
        // the line total is shared among its devices by their target percents (tenths)
        LineData d = lineData(line);
        for (int i = 0; i < 12; i++) {
            ShadowBlender sb = shadows.get(d.getId(i));
            if (sb != null) {
                setThruput(sb, Math.round(thruput * device(line, sb.getId()).getTargetPercent() / 1000.0));
            }
        }
        return respond(eventId, 3, true);
    }

    @Override
    public synchronized int getTargetLineSpeed(String lineName) {
        return read(lineName, l -> l.state.getTargetLineSpeed(), 0);
    }

    @Override
    public synchronized double getTargetYield(String lineName) {
        return read(lineName, l -> l.state.getTargetYield(), 0.0);
    }

    @Override
    public synchronized int getTargetPercent(String lineName, short deviceId) {
        return read(lineName, l -> device(l, deviceId).getTargetPercent(), 0);
    }

    @Override
    public synchronized void setPercent(String lineName, short deviceId, int percent) {
        change(lineName, l -> device(l, deviceId).setTargetPercent(percent));
    }

    @Override
    public synchronized int getLayerOffset(String lineName, short deviceId) {
        return read(lineName, l -> l.offsets.getOrDefault(deviceId, 0), 0);
    }

    @Override
    public synchronized void setLayerOffset(String lineName, short deviceId, int offset) {
        change(lineName, l -> l.offsets.put(deviceId, offset));
    }

    @Override
    public synchronized int getLayerSG(String lineName, short deviceId) {
        return read(lineName, l -> device(l, deviceId).getMachineSG(), 0);
    }

    @Override
    public synchronized void setLayerSG(String lineName, short deviceId, int sg) {
        change(lineName, l -> device(l, deviceId).setMachineSG(sg));
    }

    @Override
    public synchronized int[] getSpecGravs(String lineName, short deviceId) {
        ExtrusionDeviceState s = read(lineName, l -> l.state.getDeviceState(deviceId), null);
        if (s == null) {
            return null;
        }
        int[] sgs = new int[12];
        for (int i = 0; i < 12; i++) {
            sgs[i] = s.getMaterialSG(i);
        }
        return sgs;
    }

    @Override
    public synchronized void setSpecGravs(String lineName, short deviceId, int[] sgs) {
        change(lineName, l -> {
            ExtrusionDeviceState s = device(l, deviceId);
            for (int i = 0; i < 12 && i < sgs.length; i++) {
                s.setMaterialSG(sgs[i], i);
            }
        });
    }

    @Override
    public synchronized float getLineGaugeWidth(String lineName) {
        return read(lineName, l -> l.state.getGaugeWidth(), 0f);
    }

    @Override
    public synchronized void setLineGaugeWidth(String lineName, float widthMm) {
        change(lineName, l -> l.state.setGaugeWidth(widthMm));
    }

    @Override
    public synchronized float getLineTargetGauge(String lineName) {
        return read(lineName, l -> l.state.getTargetGauge(), 0f);
    }

    @Override
    public synchronized void setTargetGauge(String lineName, float microns) {
        change(lineName, l -> l.state.setTargetGauge(microns));
    }

    @Override
    public synchronized float getLineSheetWidth(String lineName) {
        return read(lineName, l -> l.state.getSheetWidth(), 0f);
    }

    @Override
    public synchronized void setLineSheetWidth(String lineName, float widthMm) {
        change(lineName, l -> l.state.setSheetWidth(widthMm));
    }

    @Override
    public synchronized float getLineSheetWeight(String lineName) {
        return read(lineName, l -> l.state.getSheetWeight(), 0f);
    }

    @Override
    public synchronized void setLineSheetWeight(String lineName, float gPerM2) {
        change(lineName, l -> l.state.setSheetWeight(gPerM2));
    }

    @Override
    public synchronized TrimSettings getTrimValues(String lineName) {
        return read(lineName, l -> l.trim, new TrimSettings(0.0, -1));
    }

    @Override
    public synchronized void setTrimValues(String lineName, double trimPercent, int primaryId) {
        change(lineName, l -> l.trim = new TrimSettings(trimPercent, primaryId));
    }

    // ---------------------------------------------------------------------------------------
    // Device events from the console
    // ---------------------------------------------------------------------------------------

    /** Runs one console line (see the commands at the top of this file) and returns its answer. */
    public synchronized String command(String text) {
        String[] w = text.trim().split("\\s+");
        if (w.length != 3 || !(w[0].equals("alarm") || w[0].equals("state") || w[0].equals("rate"))) {
            return HELP;
        }
        try {
            short id = Short.parseShort(w[1]);
            ShadowBlender sb = shadows.get(id);
            BlenderData d = blender(id);
            if (sb == null || d == null) {
                return "no blender " + id;
            }
            switch (w[0]) {
                case "alarm":
                    alarm(sb, Integer.decode(w[2]));
                    break;
                case "state":
                    d.setState(DeviceState.valueOf(w[2]));
                    store.put(0, new BlenderKey(id), d);
                    post(0, DatabaseMethod.WRITE, new BlenderKey(id), d);
                    break;
                default:
                    sb.setSteadyRate(Long.parseLong(w[2]));
                    changed(sb);
                    break;
            }
            return "blender " + id + ": " + w[0] + " " + w[2];
        } catch (IllegalArgumentException | SQLException e) {
            return e.getMessage() + "; " + HELP;
        }
    }

    /**
     * Sets the alarm byte, posts the blender with the previous alarm as its last alarm, and logs
     * the change as an activity record of source 0 and type 0: its attribute is that of the alarm
     * code (for a cleared alarm, of the code cleared), its new value 10012 when silenced, 10013
     * when cleared, otherwise the code.
     */
    private void alarm(ShadowBlender sb, int code) throws SQLException {
        int previous = sb.getAlarm();
        sb.setAlarm(code);
        sb.setLastAlarm(previous);
        post(123, DatabaseMethod.WRITE, new BlenderKey(sb.getId()), sb);

        // records of one key must not share a millisecond
        lastActivityTime = Math.max(System.currentTimeMillis(), lastActivityTime + 1);
        ActivityKey key = new ActivityKey();
        key.setTime(lastActivityTime);
        ActivityData data = new ActivityData();
        data.setParty(sb.getId());
        data.setAttribute(ActivityData.getAlarmAttr((code == 0 ? previous : code) & 0x7f));
        data.setNewValue(code == 0 ? 10013 : (code & 0x80) != 0 ? 10012 : code);
        store.put(14, key, data);
        post(14, DatabaseMethod.WRITE, key, data);
    }
}
