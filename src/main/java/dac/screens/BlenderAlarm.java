/*
 * Logs blender alarms: shadow alarm-code changes and off-line updates from database actions become
 * rows in a BlenderAlarmPanel. A looping clip and the status-bar icon signal active alarms.
 * alarmStates keeps each blender's last logged status, and stopAlarmSound silences the clips and
 * resets the icon only once no blender is left in ALARM. The window is an internal frame built on
 * the first toggle, then shown, restored or hidden by each toggle; close saves its bounds and
 * drops it. The constructor loads four clips and two icons, builds the panel and registers as a
 * database listener.
 */
package dac.screens;

import com.maguire.gg.common.DeviceState;

import dac.awt.AlarmStatusCell;
import dac.awt.BlenderAlarmPanel;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

public class BlenderAlarm implements DatabaseListener {

    private JInternalFrame blenderFrame;
    private final BlenderAlarmPanel bAlarmLog;
    /**
     * Maps an alarm code to its message text; codes without an entry show as <unknown>.
     */
    private final HashMap<Integer, String> alarmNames;
    /**
     * Maps a blender id to its last logged status; a blender appears only after logging a row and
     * leaves when it goes off line.
     */
    private final HashMap<Short, Integer> alarmStates;
    /**
     * Clip 3 sounds for hopper codes 1 to 12, clip 1 for 13, clip 2 for 14 and clip 0 for every
     * other code.
     */
    private final Clip[] clips = new Clip[4];
    private final Icon iconAlarm;
    private final Icon iconNoAlarm;

    
    BlenderAlarm() {
        alarmNames = initAlarmNames();
        alarmStates = new HashMap<>();

        // Audio format, I/O or line errors abort construction. An IllegalArgumentException leaves
        // the remaining clips null, and playAlarmSound then stays silent. Each stream is closed once
        // its clip has read it, or when it fails.
        try
        {
        String DATA_DIR = G2Client.getDataDir();
        try (AudioInputStream stream1 = AudioSystem.getAudioInputStream(new URL("file:" +  DATA_DIR + "/audio/alarm1.wav"))) {
        clips[0] = AudioSystem.getClip();
        clips[0].open(stream1);
        }

        try (AudioInputStream stream2 = AudioSystem.getAudioInputStream(new URL("file:" +  DATA_DIR + "/audio/alarm2.wav"))) {
        clips[1] = AudioSystem.getClip();
        clips[1].open(stream2);
        }

        try (AudioInputStream stream3 = AudioSystem.getAudioInputStream(new URL("file:" +  DATA_DIR + "/audio/alarm3.wav"))) {
        clips[2] = AudioSystem.getClip();
        clips[2].open(stream3);
        }

        try (AudioInputStream stream4 = AudioSystem.getAudioInputStream(new URL("file:" +  DATA_DIR + "/audio/alarm4.wav"))) {
        clips[3] = AudioSystem.getClip();
        clips[3].open(stream4);
        }
        } catch (UnsupportedAudioFileException | IOException | LineUnavailableException exc)
        {
            throw new RuntimeException(exc);
        }  catch (IllegalArgumentException exc) { }
        // requireNonNull makes a missing icon resource fail construction with a
        // NullPointerException.
        iconAlarm = new ImageIcon(Objects.requireNonNull(getClass().getResource("/icons/machine-alarm-on-76x76.png")));
        iconNoAlarm = new ImageIcon(Objects.requireNonNull(getClass().getResource("/icons/machine-alarm-off-76x76.png")));

        // addAlarmRow fills cells in this order; the panel finds the status cell by type, so row
        // colours work even when getMsg translates the Status header.
        String[] names = { getMsg( "Date" ), getMsg( "Id" ), getMsg("State"), getMsg("Message"), getMsg("Status") };
        bAlarmLog = new BlenderAlarmPanel(names, new int[] { 160, 60, 40, 240, 100 } );
        bAlarmLog.setBackgroundColors(new Color(192,213,238));
        bAlarmLog.setAlignmentAtCenter(1);
        bAlarmLog.setAlignmentAtCenter(2);
        bAlarmLog.setBounds(0, 0, 600, 450);
        G2Client.get().addDatabaseListener( this );    
    }
    
    private HashMap<Integer, String> initAlarmNames() {

        // Codes 1 to 12 append the hopper number to the translated text, so code 3 gives that text
        // followed by 3; codes 31 to 47 and 59 to 63 have no entry.
        HashMap<Integer, String> map = new HashMap<>(32);
        map.put( 0,    "");
        map.put( 1,    getMsg("The following hopper is out of material: ") + 1);
        map.put( 2,    getMsg("The following hopper is out of material: ") + 2); 
        map.put( 3,    getMsg("The following hopper is out of material: ") + 3); 
        map.put( 4,    getMsg("The following hopper is out of material: ") + 4); 
        map.put( 5,    getMsg("The following hopper is out of material: ") + 5); 
        map.put( 6,    getMsg("The following hopper is out of material: ") + 6); 
        map.put( 7,    getMsg("The following hopper is out of material: ") + 7); 
        map.put( 8,    getMsg("The following hopper is out of material: ") + 8); 
        map.put( 9,    getMsg("The following hopper is out of material: ") + 9); 
        map.put( 10,   getMsg("The following hopper is out of material: ") + 10); 
        map.put( 11,   getMsg("The following hopper is out of material: ") + 11); 
        map.put( 12,   getMsg("The following hopper is out of material: ") + 12); 
        map.put( 13,   getMsg("Batch alarm"));
        map.put( 14,   getMsg("Bail out alarm"));
        map.put( 15,   getMsg("Dump alarm"));
        map.put( 16,   getMsg("No pulse"));
        map.put( 17,   getMsg("XUL Limit"));
        map.put( 18,   getMsg("Max XCV voltage"));
        map.put( 19,   getMsg("Max TCV voltage"));
        map.put( 20,   getMsg("Over Weight"));
        map.put( 21,   getMsg("Wait for recipe"));
        map.put( 22,   getMsg("Weight Drop"));
        map.put( 23,   getMsg("MCT Parameter"));
        map.put( 24,   getMsg("Alternate Color") );
        map.put( 25,   getMsg("Mixer off") );
        map.put( 26,   getMsg("G2F Parameter") );
        map.put( 27,   getMsg("No Rate") );
        map.put( 28,   getMsg("No Fill") );
        map.put( 29,   getMsg("SCR = 5") );
        map.put( 30,   getMsg("USB Recipe"));
        // FlexBus alarms
        map.put( 48,   getMsg("No Metering"));
        map.put( 49,   getMsg("Loading too Slowly"));
        map.put( 50,   getMsg("Prime Timed Out"));
        map.put( 51,   getMsg("Low Weight"));
        map.put( 52,   getMsg("Overloaded"));
        map.put( 53,   getMsg("Exceeds Capacity"));
        map.put( 54,   getMsg("Hopper not in Place"));
        map.put( 55,   getMsg("Max. Adjust Rate"));
        map.put( 56,   getMsg("Min. Adjust Rate"));
        map.put( 57,   getMsg("LIW Comm. Timeout"));
        map.put( 58,   getMsg("Loadcell Failure"));
        map.put( 64,   getMsg("Flexbus Alarm 64"));
        map.put( 65,   getMsg("Flexbus Alarm 65"));
        map.put( 66,   getMsg("Flexbus Alarm 66"));
        map.put( 67,   getMsg("Flexbus Alarm 67"));
        return map;
    }

    void toggle(JDesktopPane desktop) {

        // The frame is built lazily and takes the shared panel as content, so the log survives
        // when close drops the frame.
        if(blenderFrame == null) {
            blenderFrame = new JInternalFrame(getMsg("Blender Alarm"), true, true, true, true);
            G2Client.get().restoreScreenBounds( blenderFrame, screen_id );
            blenderFrame.setContentPane(bAlarmLog);
        }
        toggle(blenderFrame, desktop);
    }

    /**
     * A hidden frame is added and shown, an iconified one restored, any other closed and hidden.
     * The activity log and the event monitor toggle the same way.
     */
    static void toggle(JInternalFrame frame, JDesktopPane desktop) {
        if(!frame.isVisible()) {
            // closeFrame removes a frame from the desktop, so a hidden frame is added back before
            // it is shown.
            desktop.add(frame);
        }
        else if(frame.isIcon()) {
            desktop.getDesktopManager().deiconifyFrame(frame);
            desktop.getDesktopManager().activateFrame(frame);
        }
        else {
            desktop.getDesktopManager().closeFrame(frame);
            frame.setVisible(false);
            return;
        }
        frame.show();
        frame.toFront();
    }
       
    
    // ScreenId.BLENDER_ALARM
    final static private short screen_id = 36;

    void close() {
        if ( blenderFrame != null ) {
             // Bounds are saved first so that the next frame's restoreScreenBounds places it the
             // same way.
             G2Client.get().saveScreenBounds( blenderFrame, screen_id );
             JDesktopPane desktop = blenderFrame.getDesktopPane();
             if ( desktop != null )
                desktop.getDesktopManager().closeFrame(blenderFrame);
             blenderFrame = null;
        }
    }
    
    void reset() {
        // Only the rows are cleared; alarmStates, the sound and the icon keep their state.
        bAlarmLog.setRowCount(0);
    }

    String getAlarmMessage(int alarm) {
        String alarmStr = alarmNames.get(alarm);
        return ( alarmStr == null ? "<unknown>" : alarmStr);
    }

    /**
     * These statuses go into alarmStates and into each AlarmStatusCell; the panel colours 0 to 2
     * and leaves off-line rows uncoloured.
     */
    private static final int ALARM = 0;
    private static final int SILENCED_ALARM = 1;
    private static final int ALARM_CLEARED = 2;
    private static final int ALARM_OFF_LINE = 3;

    // The Status column holds an AlarmStatusCell with the state and its message
    private void addAlarmRow(short id, int alarm, int status, String statusMessage) {
        // The status is stored before the row is added, so a following stopAlarmSound sees it.
        alarmStates.put(id, status);
        Object[] cols = new Object[5];
        cols[0] = new Date();
        cols[1] = (int) id;
        cols[2] = alarm;
        cols[3] = alarmNames.get(alarm);
        if ( cols[3] == null )
            cols[3] = "<unknown>";
        AlarmStatusCell statusCell = new AlarmStatusCell(id, alarm);
        statusCell.setState(status, statusMessage);
        cols[4] = statusCell;
        bAlarmLog.addRow( cols );
        // Keep Alarm Screen limited to 3000 rows
        if ( bAlarmLog.getRowCount() > 3000 ) {
            // Each call adds one row, so one removal holds the log at 3000 rows.
            bAlarmLog.removeRow( 0 ); // remove the first row, the rest move up
        }
    }

    private void shadowAlarmEvent(ShadowBlender shBlend) {
        short id = shBlend.getId();
        int alarm = shBlend.getAlarm();
        // Bit 0x80 marks a silenced alarm and the low seven bits carry its code; for example, 0x8D
        // logs code 13 as silenced.
        if ( (alarm & 0x80) == 0x80 ) {
              addAlarmRow( id, alarm & 0x7f, SILENCED_ALARM, getMsg("silenced"));
              stopAlarmSound();
        } else if ( alarm == 0 ) {
              // A zero alarm is a clear; the row takes its code from the low bits of getLastAlarm,
              // so it shows which alarm was fixed.
              addAlarmRow( id, shBlend.getLastAlarm() & 0x7f, ALARM_CLEARED, getMsg("alarm") + " " + getMsg("condition fixed") );
              stopAlarmSound();
        } else {
              // Any other value is a new active alarm; its 0x80 bit is clear, so the value is the
              // code itself.
              addAlarmRow( id, alarm, ALARM, getMsg("alarm"));
              G2Client.get().getStatusBar().getBlenderButton().setIcon(iconAlarm);
              playAlarmSound( alarm );
        }
    }

    public void playAlarmSound( int alarm ) {

        // Setup item 53 is read locally; when the request returns 0, a true value mutes the alarm,
        // and on any other result the sound stays on.
        SetupKey key = new SetupKey(53);
        SetupData data = new SetupData();
        int rc = G2Client.get().localRequest(10001, DatabaseMethod.GET, key, data);
        boolean turnOnAlarm = true;
        if ( rc == 0 )
           turnOnAlarm = ! data.getB();

        // All four clips must have loaded; if any is null, none plays.
        if (!turnOnAlarm  || clips[0] == null || clips[1] == null || clips[2] == null || clips[3] == null)
            return;

        // Exactly one clip loops at a time, and the others are stopped first, so a new alarm
        // replaces the previous sound.
        if ( alarm >= 1 && alarm <= 12 ) {
           clips[0].stop();clips[1].stop();clips[2].stop();clips[3].loop(Clip.LOOP_CONTINUOUSLY);
        } else if ( alarm == 13 ) {
           clips[0].stop();clips[1].loop(Clip.LOOP_CONTINUOUSLY);clips[2].stop();clips[3].stop();
        } else if ( alarm == 14 ) {
           clips[0].stop();clips[1].stop();clips[2].loop(Clip.LOOP_CONTINUOUSLY);clips[3].stop();
        } else {
           clips[0].loop(Clip.LOOP_CONTINUOUSLY);clips[1].stop();clips[2].stop();clips[3].stop();
        }
    }

    public void stopAlarmSound() {

        // Sound and icon stop only when no blender remains in ALARM; for example, silencing
        // blender 1 while blender 2 is alarming keeps both.
        if (!alarmStates.containsValue(ALARM)) {
            G2Client.get().getStatusBar().getBlenderButton().setIcon(iconNoAlarm);
            for (Clip clip : clips) {
                if (clip != null) {
                    clip.stop();
                }
            }
        }

    }

    private void blenderEvent(short id, DeviceState state) {
        if (state == DeviceState.OFF_LINE) {
            Integer alarmState = alarmStates.get(id);
            if (alarmState != null && !alarmState.equals(ALARM_OFF_LINE)) { // add off-line only once for a blender with logged alarms
                addAlarmRow(id, 0, ALARM_OFF_LINE, getMsg("off line"));
                // Removing the entry means a later off-line update for this blender logs nothing
                // until it logs an alarm again.
                alarmStates.remove(id);
                // The off-line blender may have been the last one in ALARM, so the sound is
                // rechecked.
                stopAlarmSound();
            }
        }
    }


    // DatabaseListener Interface methods

    @Override
    public void setRemoteServer(ServerConnection server) { }

    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        
        int table = action.getDatabaseCode();

        // Code 123 actions carry a ShadowBlender; a row is logged only when the alarm differs from
        // the last alarm, so repeats add nothing.
        if ( table == 123 ) {

             ShadowBlender shBlend = (ShadowBlender) action.getData();
             if ( shBlend.getAlarm() != shBlend.getLastAlarm())
                shadowAlarmEvent(shBlend);
        } else if ( table == 0 && action.getMethod().isUpdate()) {
             BlenderKey key = (BlenderKey) action.getKey();
             BlenderData data = (BlenderData) action.getData();
             blenderEvent( key.getId(), data.getState());
        }
    }

   private static String getMsg( String txt)
   {
      // Text lookup is keyed by screen_id, so every caption and message here comes from this
      // screen's text set.
      return G2Client.getText( screen_id, txt);
   }
    
}
