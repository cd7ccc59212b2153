package dac.screens.yield;

import dac.G2Prefs;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * The clickable value cell of the yield screen. Values never reach it by typing: the screen
 * writes its text and handles its clicks. Opaque with a thin black border by default, so the
 * green, yellow and gray backgrounds that mark the editable cells show.
 */
public class XCField extends JLabel implements IXCField {

    private static final long serialVersionUID = 1L;

    public XCField(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        setOpaque(true);
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        setFont(G2Prefs.LABEL_FONT);
    }
}
