package dac.data;

import java.io.Serializable;

/**
 * Value of one setup option: a flag, or a number such as a unit code or an RGB colour. It is
 * filled in place by whoever answers the request.
 */
public class SetupData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Default colours (RGB) of the plant and yield screens, used when no setting is stored. */
    public static final int PLANT_BG = 0xE0E0E0;
    public static final int PLANT_FG = 0x000000;
    public static final int DNSSCREEN_BG = 0xE0E0E0;
    public static final int DNSSCREEN_FG = 0x000000;

    private boolean b;
    private int value;

    public boolean getB() {
        return b;
    }

    public void setB(boolean b) {
        this.b = b;
    }

    public int getInt() {
        return value;
    }

    public void setInt(int value) {
        this.value = value;
    }
}
