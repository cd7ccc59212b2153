/*
 * Turns a blender alarm mask into status-bar text: the top bit marks the alarm as silenced, and
 * the low seven bits select a condition. ActivityData.getAlarmAttr converts that condition to an
 * attribute code, which is looked up in a static table of labels. format builds a long line naming
 * the blender, while formatShort passes the same label through shortenConditionLabel to drop or
 * fix the word "alarm". Both return the caller's dash text when no condition bit is set, and every
 * looked-up word comes from G2Client.getText through statusMsg.
 */
package dac.screens;

import dac.data.ActivityData;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps blender alarm mask bytes to status-bar strings.
 */
public final class BlenderAlarmStatusText {

    /**
     * Filled once during class initialization, so its G2Client.getText lookups run then and later
     * text changes do not reach it; the keys are attribute codes, not raw mask values.
     */
    private static final Map<Short, String> ALARM_ATTRS = buildAlarmAttrs();

    private BlenderAlarmStatusText() {
    }

    /**
     * Full alarm status string: prefix + condition + optional silenced suffix.
     */
    public static String format(short blenderNumber, int mask, String dashDash) {
        // A zero mask means no alarm, so the caller's placeholder is returned unchanged.
        if (mask == 0) {
            return dashDash;
        }

        // Bit 7 only flags silencing: 0x80 on its own carries no condition and still yields the
        // placeholder below, while 0x85 gives condition 5 with the silenced suffix.
        boolean alarmSilenced = (mask & 0x80) != 0;
        int conditionMask = mask & 0x7f;
        if (conditionMask == 0) {
            return dashDash;
        }

        String condition = alarmConditionLabel(conditionMask);
        String blenderWord = statusMsg("blender");
        // For blender 3 with the dump condition this gives the blender word, " 3 : ", the blender
        // word again, two spaces, then the dump label.
        String text = blenderWord + " " + blenderNumber + " : " + blenderWord + "  " + condition;
        if (alarmSilenced) {
            text += " " + statusMsg("silenced");
        }
        return text;
    }

    /**
     * Shortened condition text only, plus optional silenced suffix.
     */
    public static String formatShort(int mask, String dash) {
        if (mask == 0) {
            return dash;
        }

        boolean alarmSilenced = (mask & 0x80) != 0;
        int conditionMask = mask & 0x7f;
        if (conditionMask == 0) {
            return dash;
        }

        String condition = alarmConditionLabel(conditionMask);
        condition = shortenConditionLabel(condition);
        if (alarmSilenced) {
            condition += " " + statusMsg("silenced");
        }
        return condition;
    }

    /** Single condition label for a mask value, falling back to the generic "alarm" text. */
    public static String alarmConditionLabel(int conditionMask7) {
        // Masking again keeps only the condition bits, so a caller may pass a full mask with the
        // silenced bit still set.
        short attr = ActivityData.getAlarmAttr(conditionMask7 & 0x7f);
        String condition = ALARM_ATTRS.get(attr);
        // Attribute codes with no table entry fall back to the generic looked-up alarm word.
        if (condition == null) {
            condition = statusMsg("alarm");
        }
        return condition;
    }

    /**
     * Shorter label for the status bar: out-of-material conditions collapse to that text,
     * known generic labels get fixed names, and otherwise every "alarm" word is removed.
     */
    private static String shortenConditionLabel(String condition) {
        if (condition == null) {
            return "";
        }
        String suffix = statusMsg("out of material");
        // The suffix test catches labels that buildAlarmAttrs assembled from looked-up parts, and
        // the contains test catches English wording. Either way only the suffix is returned, so
        // "component 3 out of material" becomes "Out of material" and the component number is
        // dropped.
        if (condition.endsWith(suffix) || condition.toLowerCase().contains("out of material")) {
            return capitalizeFirst(suffix);
        }
        String t = condition.trim();
        // Checked both in English and in looked-up form, because the table's generic entry uses
        // the looked-up word.
        if (t.equalsIgnoreCase("alarm") || t.equalsIgnoreCase(statusMsg("alarm"))) {
            return "ALARM";
        }
        // Generic labels get fixed names instead of being stripped down to their first word
        String tl = t.toLowerCase();
        if (tl.equals("batch alarm") || tl.equals(statusMsg("batch alarm").toLowerCase())) {
            return "Batch Alarm";
        }
        if (tl.equals("dump alarm") || tl.equals(statusMsg("dump alarm").toLowerCase())) {
            return "Dump Alarm";
        }
        // These two are checked only in English because their table entries are English literals.
        if (tl.equals("fill alarm")) {
            return "Fill Alarm";
        }
        if (tl.equals("mct alarm")) {
            return "MCT Alarm";
        }
        // Removes each whole word "alarm", with its surrounding spaces, ignoring case: "no pulse
        // alarm" becomes "No pulse", "Flexbus alarm 64" becomes "Flexbus 64" and "SCR=5 alarm"
        // becomes "SCR=5".
        String body = t.replaceAll("(?i)\\s*\\balarm\\b\\s*", " ").trim();
        body = body.replaceAll("\\s+", " ");
        return capitalizeFirst(body);
    }

    private static String capitalizeFirst(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        char c = s.charAt(0);
        // Only a leading lowercase letter is changed, so "XUL limit" and labels starting with a
        // digit come back as they are.
        if (!Character.isLetter(c) || !Character.isLowerCase(c)) {
            return s;
        }
        return Character.toUpperCase(c) + s.substring(1);
    }

    private static String statusMsg(String msg) {
        return G2Client.getText((short) 36, msg);
    }

    /**
     * Looked-up entries depend on the text source, while codes 66 onward are fixed English. Each
     * out-of-material entry joins two looked-up parts with a space, which is why
     * shortenConditionLabel can test for the suffix at its end.
     */
    private static Map<Short, String> buildAlarmAttrs() {
        Map<Short, String> m = new HashMap<>(64);
        m.put((short) 45, statusMsg("batch alarm"));
        m.put((short) 46, statusMsg("bail out alarm"));
        m.put((short) 47, statusMsg("dump alarm"));
        m.put((short) 54, statusMsg("component 1") + " " + statusMsg("out of material"));
        m.put((short) 55, statusMsg("component 2") + " " + statusMsg("out of material"));
        m.put((short) 56, statusMsg("component 3") + " " + statusMsg("out of material"));
        m.put((short) 57, statusMsg("component 4") + " " + statusMsg("out of material"));
        m.put((short) 58, statusMsg("component 5") + " " + statusMsg("out of material"));
        m.put((short) 59, statusMsg("component 6") + " " + statusMsg("out of material"));
        m.put((short) 60, statusMsg("component 7") + " " + statusMsg("out of material"));
        m.put((short) 61, statusMsg("component 8") + " " + statusMsg("out of material"));
        m.put((short) 62, statusMsg("component 9") + " " + statusMsg("out of material"));
        m.put((short) 63, statusMsg("component 10") + " " + statusMsg("out of material"));
        m.put((short) 64, statusMsg("component 11") + " " + statusMsg("out of material"));
        m.put((short) 65, statusMsg("component 12") + " " + statusMsg("out of material"));
        m.put((short) 15, statusMsg("alarm"));
        m.put((short) 66, "no pulse alarm");
        m.put((short) 67, "XUL limit alarm");
        m.put((short) 68, "max XCV alarm");
        m.put((short) 69, "max TCV alarm");
        m.put((short) 70, "over weight alarm");
        m.put((short) 71, "recipe wait alarm");
        m.put((short) 72, "weight drop alarm");
        m.put((short) 73, "MCT alarm");
        m.put((short) 74, "alt. color alarm");
        m.put((short) 75, "no mixer alarm");
        m.put((short) 76, "no G2 comms. alarm");
        m.put((short) 77, "no flowrate alarm");
        m.put((short) 78, "fill alarm");
        m.put((short) 79, "SCR=5 alarm");
        m.put((short) 80, "USB recipe alarm");
        m.put((short) 900, "no metering alarm");
        m.put((short) 901, "loading too slowly alarm");
        m.put((short) 902, "prime timeout alarm");
        m.put((short) 903, "low weight alarm");
        m.put((short) 904, "overloaded alarm");
        m.put((short) 905, "exceeds capacity alarm");
        m.put((short) 906, "hopper removed alarm");
        m.put((short) 907, "max. adjust rate alarm");
        m.put((short) 908, "min. adjust rate alarm");
        m.put((short) 909, "LIW comm. timeout alarm");
        m.put((short) 910, "load-cell failure alarm");
        m.put((short) 916, "Flexbus alarm 64");
        m.put((short) 917, "Flexbus alarm 65");
        m.put((short) 918, "Flexbus alarm 66");
        m.put((short) 919, "Flexbus alarm 67");
        return m;
    }
}
