/*
 * Holds the colour as hue, saturation and brightness and shows a square of saturation by
 * brightness for the current hue, cached as an image until the size or hue changes. The paired
 * lColorBoxH sets the hue through setHue and reads hue for its marker; this box repaints that
 * strip whenever the hue changes. Mouse picks change only saturation and brightness, while
 * setColor replaces all three without firing.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * Saturation (0 left .. 1 right) by brightness (1 top .. 0 bottom) for the current hue. A
 * click or drag picks a colour and fires stateChanged.
 */
public class lColorBoxSB extends lColorBox {

    float hue = 0, sat = 0, bri = 0;
    BufferedImage image;
    float image_hue = -1;    // hue the image was built for
    lColorBoxH hue_box;      // the hue strip that shows this box's hue

    /** The picked colour as opaque ARGB. */
    public int getColorInt() {
        // The alpha byte is forced so that the comparison in setColor ignores the caller's alpha.
        return 0xff000000 | Color.HSBtoRGB(hue, sat, bri);
    }

    /** Takes hue, saturation and brightness from the colour; fires nothing. */
    public void setColor(int argb) {
        // The current colour is kept as it is, so the hue of a grey survives the round trip.
        if ((argb | 0xff000000) == getColorInt()) return;
        // RGBtoHSB takes channels from 0 to 255; the shifts and masks pull red, green and blue out
        // of the ARGB int and leave alpha aside.
        float[] hsb = Color.RGBtoHSB(argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff, null);
        hue = hsb[0];
        sat = hsb[1];
        bri = hsb[2];
        repaint();
        // The hue may have changed, so the strip's marker has to move as well.
        if (hue_box != null) hue_box.repaint();
    }

    /** Sets the hue and fires stateChanged. */
    public void setHue(float h) {
        hue = h;
        repaint();
        if (hue_box != null) hue_box.repaint();
        fireStateChanged();
    }

    void pick(MouseEvent e) {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
        // Saturation rises to the right and brightness falls downward: with content 101 by 101, a
        // point at (25, 25) inside the insets gives s 0.25 and b 0.75.
        float s = Math.max(0, Math.min(1, (float) (e.getX() - in.left) / Math.max(1, w - 1)));
        float b = Math.max(0, Math.min(1, 1 - (float) (e.getY() - in.top) / Math.max(1, h - 1)));
        // This is an exact float comparison, so a drag that stays on the same pixel fires nothing.
        if (s == sat && b == bri) return;
        sat = s;
        bri = b;
        repaint();
        fireStateChanged();
    }

    public void paintContents(Graphics g, Dimension size) {
        int w = size.width, h = size.height;
        if (w <= 0 || h <= 0) return;
        // Comparing against image_hue rebuilds the square after setHue or setColor changes the
        // hue; its start value of -1 matches no hue from 0 to 1.
        if (image == null || image.getWidth() != w || image.getHeight() != h || image_hue != hue) {
            int[] pix = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Row 0 has brightness 1 and the last row has brightness 0, matching pick.
                float b = 1 - (float) y / Math.max(1, h - 1);
                for (int x = 0; x < w; x++) pix[y * w + x] = Color.HSBtoRGB(hue, (float) x / Math.max(1, w - 1), b);
            }
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, w, h, pix, 0, w);
            image_hue = hue;
        }
        g.drawImage(image, 0, 0, this);
        // Marker: a ring, dark on light colours and light on dark ones.
        int mx = Math.round(sat * (w - 1)), my = Math.round((1 - bri) * (h - 1));
        // Light colours are bright and weakly saturated, so they get the black ring.
        g.setColor(bri > 0.6f && sat < 0.5f ? Color.black : Color.white);
        g.drawOval(mx - 3, my - 3, 6, 6);
    }
}
