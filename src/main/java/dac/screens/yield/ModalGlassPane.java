package dac.screens.yield;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * The layer on the yield screen's glass pane that holds every popup: the keypad, the message box
 * and the editors, each placed by its own location. It covers the whole frame, keeps its size in
 * step with the frame and swallows the mouse, so nothing under a popup can be clicked.
 */
public class ModalGlassPane extends JPanel implements ComponentListener, InternalFrameListener {

    private static final long serialVersionUID = 1L;

    private static final Color SHADE = new Color(0, 0, 0, 40);

    public ModalGlassPane() {
        super(null);
        setOpaque(false);
        setVisible(false);
        addMouseListener(new MouseAdapter() { });
        addMouseMotionListener(new MouseMotionAdapter() { });
    }

    /** Covers the parent, the frame's glass pane. */
    private void fitToParent() {
        Container parent = getParent();
        if (parent != null) {
            setBounds(0, 0, parent.getWidth(), parent.getHeight());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            fitToParent();
        }
        super.setVisible(visible);
    }

    /** A popup is laid out as soon as it is added; the null layout keeps where it was put. */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        fitToParent();
        validate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(SHADE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    @Override
    public void componentResized(ComponentEvent e) {
        fitToParent();
    }

    @Override
    public void componentShown(ComponentEvent e) {
        fitToParent();
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
        fitToParent();
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent e) {
        fitToParent();
    }

    @Override
    public void internalFrameDeiconified(InternalFrameEvent e) {
        fitToParent();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameIconified(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent e) {
    }
}
