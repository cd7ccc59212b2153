package dac.screens.yield;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The column between the layer panels and the line picture. It draws a feed line from each
 * visible layer panel to the picture, spread over the picture's height in layer order.
 */
public class DNSCanvas extends JComponent {

    private static final long serialVersionUID = 1L;

    private final JPanel[] devicePanels;
    private final JLabel imageLabel;

    public DNSCanvas(JPanel[] devicePanels, JLabel imageLabel) {
        this.devicePanels = devicePanels;
        this.imageLabel = imageLabel;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!imageLabel.isShowing()) {
            return;
        }
        // The panels and the picture sit in other containers, so their bounds are mapped here.
        Rectangle image = SwingUtilities.convertRectangle(imageLabel.getParent(), imageLabel.getBounds(), this);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.BLUE);
        g2.setStroke(new BasicStroke(2f));
        int n = devicePanels.length;
        for (int i = 0; i < n; i++) {
            if (devicePanels[i].isShowing()) {
                Rectangle panel = SwingUtilities.convertRectangle(devicePanels[i].getParent(),
                        devicePanels[i].getBounds(), this);
                g2.drawLine(0, panel.y + panel.height / 2, getWidth(), image.y + image.height * (i + 1) / (n + 1));
            }
        }
        g2.dispose();
    }
}
