package dac.remote;

import com.maguire.gg.common.XCMode;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.data.filters.GenericFilter;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The server, reached over RMI under the registry name "RemoteServer". It holds the plant's
 * tables and commands the blenders. Units: weights and rates in native units (tenths of a gram,
 * per hour), voltages and layer offsets in hundredths, target percents in tenths, SGs in
 * thousandths. A command that carries an event id is answered by a ResponseKey action for it.
 */
public interface RemoteServer extends Remote {

    /** A new client registers; database actions are queued for it from then on. */
    RemoteClientId registerClient() throws RemoteException;

    /** Returns and clears, in order, the actions queued for the client since it last asked. */
    List<DatabaseAction> getDatabaseActions(RemoteClientId clientId) throws RemoteException;

    /** The server's clock, System.currentTimeMillis(). */
    long getServerTime() throws RemoteException;

    RemoteRecord remoteRequest(RemoteClientId clientId, int tableCode, DatabaseMethod method, Object key,
            Object data) throws RemoteException;

    /** At most the filter's maximum number of records that match its WHERE clause, in key order. */
    QueryResult multiRequest(RemoteClientId clientId, int tableCode, GenericFilter filter) throws RemoteException;

    /** The live blender, or null for an unknown id. */
    ShadowBlender getShadowBlender(RemoteClientId clientId, short blenderId) throws RemoteException;

    long getCalculatedThruput(short blenderId) throws RemoteException;

    /** Steady rate; -1 when it is not available. */
    long getSteadyRate(short blenderId) throws RemoteException;

    int[] getXtCache(short blenderId) throws RemoteException;

    RemoteGetSettings remoteGetSettings(short blenderId) throws RemoteException;

    RemoteGetThruput remoteGetThruput(short deviceId) throws RemoteException;

    RemoteGetTotals remoteGetTotals(short blenderId) throws RemoteException;

    int getCPL(short deviceId) throws RemoteException;

    int getPTR(short deviceId) throws RemoteException;

    int getParameter(short deviceId, String code) throws RemoteException;

    boolean hasParameter(short deviceId, String code) throws RemoteException;

    VersionInfo getVersion(short deviceId) throws RemoteException;

    XCMode getXCMode(short deviceId) throws RemoteException;

    boolean sendParameter(RemoteClientId clientId, short deviceId, String code, int value, String eventId)
            throws RemoteException;

    boolean sendThruput(RemoteClientId clientId, short deviceId, long thruput, String eventId)
            throws RemoteException;

    boolean sendThruputExtended(RemoteClientId clientId, short deviceId, long thruput, String eventId)
            throws RemoteException;

    boolean sendLayerOffsets(RemoteClientId clientId, String lineName, short[] deviceIds, int[] offsets,
            String[] eventIds) throws RemoteException;

    boolean lineLockDevice(RemoteClientId clientId, String lineName, short deviceId, String eventId)
            throws RemoteException;

    boolean lineUnlockDevice(RemoteClientId clientId, String lineName, short deviceId, String eventId)
            throws RemoteException;

    boolean setDownStreamRate(RemoteClientId clientId, short masterId, int rate, String eventId)
            throws RemoteException;

    boolean setDownStreamVoltage(RemoteClientId clientId, short masterId, int volts, String eventId)
            throws RemoteException;

    boolean setLineYield(RemoteClientId clientId, String lineName, short masterId, long yieldTenths,
            String eventId) throws RemoteException;

    boolean setTargetLineSpeed(RemoteClientId clientId, String lineName, double speed, String eventId)
            throws RemoteException;

    boolean setTargetThruput(RemoteClientId clientId, String lineName, double thruput, String eventId)
            throws RemoteException;

    boolean setTargetYield(RemoteClientId clientId, String lineName, double yield, String eventId)
            throws RemoteException;

    /** Sends the target yield, in tenths, to the master device. */
    boolean setTargetYield(RemoteClientId clientId, short deviceId, long yieldTenths, String eventId)
            throws RemoteException;

    int getTargetLineSpeed(String lineName) throws RemoteException;

    double getTargetYield(String lineName) throws RemoteException;

    int getTargetPercent(String lineName, short deviceId) throws RemoteException;

    void setPercent(String lineName, short deviceId, int percent) throws RemoteException;

    int getLayerOffset(String lineName, short deviceId) throws RemoteException;

    void setLayerOffset(String lineName, short deviceId, int offset) throws RemoteException;

    int getLayerSG(String lineName, short deviceId) throws RemoteException;

    void setLayerSG(String lineName, short deviceId, int sg) throws RemoteException;

    /** The 12 material SGs of the device on the line, or null when none are stored. */
    int[] getSpecGravs(String lineName, short deviceId) throws RemoteException;

    void setSpecGravs(String lineName, short deviceId, int[] sgs) throws RemoteException;

    float getLineGaugeWidth(String lineName) throws RemoteException;

    void setLineGaugeWidth(String lineName, float widthMm) throws RemoteException;

    float getLineTargetGauge(String lineName) throws RemoteException;

    void setTargetGauge(String lineName, float microns) throws RemoteException;

    float getLineSheetWidth(String lineName) throws RemoteException;

    void setLineSheetWidth(String lineName, float widthMm) throws RemoteException;

    float getLineSheetWeight(String lineName) throws RemoteException;

    void setLineSheetWeight(String lineName, float gPerM2) throws RemoteException;

    TrimSettings getTrimValues(String lineName) throws RemoteException;

    void setTrimValues(String lineName, double trimPercent, int primaryId) throws RemoteException;
}
