package dac;

import java.awt.Color;
import java.awt.Font;

/** Fonts and colours shared by the screens. */
public class G2Prefs {

    public static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    public static final Font BUTTON_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    /** Background of a button that is not selected; green marks the active one. */
    public static final Color BUTTON_BG = new Color(0xD0D0D0);
}
