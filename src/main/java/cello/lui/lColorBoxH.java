/*
 * Draws a hue gradient along one axis, caches it as an image, and turns the mouse position along
 * that axis into a hue from 0 to 1 that is pushed into the paired saturation and brightness box.
 * The constructor links both ways: the SB box keeps a back reference so its hue changes repaint
 * this strip. The marker is drawn from the SB box's hue, so that box alone stores the hue.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/** A hue strip that sets the hue of its lColorBoxSB; orientation 0 is horizontal, 1 vertical. */
public class lColorBoxH extends lColorBox {

    lColorBoxSB sb;
    int orientation = 0;
    BufferedImage image;
    int image_orientation;

    public lColorBoxH(lColorBoxSB sb) {
        this.sb = sb;
        sb.hue_box = this;
    }

    public void setOrientation(int o) {
        orientation = o;
        repaint();
    }

    void pick(MouseEvent e) {
        Insets in = getInsets();
        // The offset inside the insets is divided by the content length minus one, so the first
        // pixel gives 0 and the last gives 1; content width 101 with x 50 past the left inset
        // gives 0.5. Math.max keeps a length of 1 or less from dividing by zero.
        float h = orientation == 0
                ? (float) (e.getX() - in.left) / Math.max(1, getWidth() - in.left - in.right - 1)
                : (float) (e.getY() - in.top) / Math.max(1, getHeight() - in.top - in.bottom - 1);
        h = Math.max(0, Math.min(1, h));
        // Only a real change calls setHue, which fires stateChanged, so dragging over the same
        // spot fires nothing.
        if (h != sb.hue) sb.setHue(h);
    }

    public void paintContents(Graphics g, Dimension size) {
        int w = size.width, h = size.height;
        if (w <= 0 || h <= 0) return;
        int len = orientation == 0 ? w : h;
        // The image is rebuilt only when the size or orientation changes; the hue moves only the
        // marker, never the strip.
        if (image == null || image.getWidth() != w || image.getHeight() != h || image_orientation != orientation) {
            int[] pix = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Uses the same scale as pick, so a pixel's colour is the hue a click there
                    // would choose.
                    pix[y * w + x] = Color.HSBtoRGB((float) (orientation == 0 ? x : y) / Math.max(1, len - 1), 1, 1);
                }
            }
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, w, h, pix, 0, w);
            image_orientation = orientation;
        }
        g.drawImage(image, 0, 0, this);
        // Marker: a white line between two black ones at the hue of the box.
        int m = Math.round(sb.hue * (len - 1));
        if (orientation == 0) {
            g.setColor(Color.black);
            g.drawRect(m - 1, 0, 2, h - 1);
            g.setColor(Color.white);
            g.drawLine(m, 0, m, h - 1);
        } else {
            g.setColor(Color.black);
            g.drawRect(0, m - 1, w - 1, 2);
            g.setColor(Color.white);
            g.drawLine(0, m, w - 1, m);
        }
    }
}
