package dac.screens;

import dac.awt.AlarmPanel;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.DatabaseAction;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Logs the activity records (database code 14) as they arrive, in a capped table shown in a
 * frame that the status bar's activity button toggles. Its message format is also used by the
 * plant view's activity history.
 */
class ActivityAlarm implements DatabaseListener {

    private JInternalFrame activityFrame;
    private final AlarmPanel activityLog;
    private double multiplier;
    private String unitAb;

    // Screen id under which the frame's bounds are saved.
    private static final short screen_id = 32;

    ActivityAlarm() {
        String[] names = { getMsg("Date"), getMsg("Id"), getMsg("Message") };
        activityLog = new AlarmPanel(names, new int[] { 160, 60, 380 });
        activityLog.setBackgroundColors(new Color(192, 213, 238));
        activityLog.setAlignmentAtCenter(1);
        activityLog.setBounds(0, 0, 600, 450);
        G2Client.get().addDatabaseListener(this);
    }

    /**
     * Sets how weights are shown. No record that this log formats carries a weight, so the units
     * are only kept.
     */
    void setUnits(double multiplier, String unitAb) {
        this.multiplier = multiplier;
        this.unitAb = unitAb;
    }

    /** The frame is created lazily; the same toggle as BlenderAlarm's. */
    void toggle(JDesktopPane desktop) {
        if (activityFrame == null) {
            activityFrame = new JInternalFrame(getMsg("Activity Log"), true, true, true, true);
            G2Client.get().restoreScreenBounds(activityFrame, screen_id);
            activityFrame.setContentPane(activityLog);
        }
        BlenderAlarm.toggle(activityFrame, desktop);
    }

    void close() {
        if (activityFrame != null) {
            G2Client.get().saveScreenBounds(activityFrame, screen_id);
            JDesktopPane desktop = activityFrame.getDesktopPane();
            if (desktop != null) {
                desktop.getDesktopManager().closeFrame(activityFrame);
            }
            activityFrame = null;
        }
    }

    void reset() {
        activityLog.setRowCount(0);
    }

    /**
     * An alarm record (attribute 15 or an alarm attribute) gives the alarm's condition label and
     * its state: new value 10012 silenced, 10013 condition fixed, anything else alarm. Any other
     * record gives its attribute and new value.
     */
    String formatActivityMessage(ActivityKey key, ActivityData data) {
        short attr = data.getAttribute();
        if (attr != 15 && !ActivityData.isAlarmCode(attr)) {
            return getMsg("Attribute") + " " + attr + ": " + data.getNewValue();
        }
        // Attribute 15 gives code 0, whose label is the generic alarm text.
        int code = ViewPlant.alarmCodeFromAttr(attr);
        String state;
        if (data.getNewValue() == 10012L) {
            state = getMsg("silenced");
        } else if (data.getNewValue() == 10013L) {
            state = getMsg("alarm") + " " + getMsg("condition fixed");
        } else {
            state = getMsg("alarm");
        }
        return BlenderAlarmStatusText.alarmConditionLabel(code) + ": " + state;
    }

    @Override
    public void setRemoteServer(ServerConnection server) { }

    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        if (action.getDatabaseCode() != 14 || !action.getMethod().isUpdate()) {
            return;
        }
        ActivityKey key = (ActivityKey) action.getKey();
        ActivityData data = (ActivityData) action.getData();
        activityLog.addRow(new Object[] {
                DateFormat.getDateTimeInstance().format(new Date(key.getTime())),
                (int) data.getParty(),
                formatActivityMessage(key, data) });
        // Keep the log limited to 3000 rows, as the alarm log is
        if (activityLog.getRowCount() > 3000) {
            activityLog.removeRow(0);
        }
    }

    private static String getMsg(String txt) {
        // Its texts are the status bar's, as the alarm log's are.
        return G2Client.getText((short) 36, txt);
    }
}
