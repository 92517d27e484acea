/*
 * Edits one 8-bit channel value by horizontal position and draws a cached ramp, masked to the
 * channel colour, with a marker at the value. setValue serves programmatic updates and stays
 * silent, while pick fires stateChanged only on a real change, so a listener that calls setValue
 * back does not loop.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * One colour channel 0..255, drawn as a ramp from black to the channel colour given by the
 * ARGB mask (0xffff0000 is red). A click or drag sets the value and fires stateChanged.
 */
public class lColorBoxRGB extends lColorBox {

    int mask;
    int value;
    BufferedImage image;

    public lColorBoxRGB(int argbMask, int value) {
        // Alpha is dropped because the image is TYPE_INT_RGB; only the RGB bits choose which
        // channels the ramp lights.
        mask = argbMask & 0xffffff;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Sets the value without an event. */
    public void setValue(int v) {
        if (v == value) return;
        value = v;
        repaint();
    }

    void pick(MouseEvent e) {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        // Offset 0 maps to 0 and the last content pixel to 255; with w 120, x 60 gives
        // round(60*255/119) = 129.
        int v = Math.round((float) (e.getX() - in.left) * 255 / Math.max(1, w - 1));
        v = Math.max(0, Math.min(255, v));
        if (v == value) return;
        value = v;
        repaint();
        fireStateChanged();
    }

    public Dimension getPreferredSize() {
        if (preferredSize != null) return super.getPreferredSize();
        Insets in = getInsets();
        return new Dimension(120 + in.left + in.right, 15 + in.top + in.bottom);
    }

    public void paintContents(Graphics g, Dimension size) {
        int w = size.width, h = size.height;
        if (w <= 0 || h <= 0) return;
        if (image == null || image.getWidth() != w || image.getHeight() != h) {
            int[] row = new int[w];
            // Multiplying by 0x010101 copies the grey level x*255/(w-1) into all three bytes, then
            // the mask keeps only the channel's byte; with w 256 and the red mask, x 128 gives
            // 0x800000.
            for (int x = 0; x < w; x++) row[x] = mask & (x * 255 / Math.max(1, w - 1) * 0x010101);
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) image.setRGB(0, y, w, 1, row, 0, w);
        }
        g.drawImage(image, 0, 0, this);
        // Marker: a white line between two black ones at the value.
        int m = value * (w - 1) / 255;
        g.setColor(Color.black);
        g.drawRect(m - 1, 0, 2, h - 1);
        g.setColor(Color.white);
        g.drawLine(m, 0, m, h - 1);
    }
}
