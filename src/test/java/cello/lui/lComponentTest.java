/*
 * Checks that drawClippedScaledImage paints only the part of an image that falls inside a clip
 * rectangle at a given zoomed size. It returns eight ints: the clip's x0, y0, x1 and y1 in zoomed
 * coordinates, then the covered image pixel range. It returns null when the clip misses the zoomed
 * image.
 */
package cello.lui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class lComponentTest {

    @Test
    public void drawClippedScaledImageDrawsAndReportsTheVisiblePart() {
        BufferedImage img = new BufferedImage(10, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 2, 0xff0000);
        // lPanel provides a concrete lComponent for calling the method.
        lComponent c = new lPanel();
        BufferedImage out = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = out.getGraphics();

        // zoom 1: zoomed and image bounds are the clip, clamped to the image
        assertArrayEquals(new int[] {2, 1, 10, 8, 2, 1, 10, 8},
                c.drawClippedScaledImage(g, new Rectangle(2, 1, 30, 30), img, 10, 8, 10, 8));
        // At zoom 1, the red image pixel (3,2) lands on the same output pixel.
        assertEquals(0xff0000, out.getRGB(3, 2) & 0xffffff);

        // zoom 2: the clip 4..11 x 4..9 covers image pixels 2..6 x 2..5
        out = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        g = out.getGraphics();
        // The image range is rounded outward: 11/2 = 5.5 becomes 6 and 9/2 = 4.5 becomes 5.
        assertArrayEquals(new int[] {4, 4, 11, 9, 2, 2, 6, 5},
                c.drawClippedScaledImage(g, new Rectangle(4, 4, 7, 5), img, 10, 8, 20, 16));
        // At zoom 2, image pixel (3,2) fills output pixels 6..7 by 4..5.
        assertEquals(0xff0000, out.getRGB(6, 4) & 0xffffff);
        assertEquals(0xff0000, out.getRGB(7, 5) & 0xffffff);
        // Output x 8 shows image pixel (4,2), which was never set.
        assertEquals(0, out.getRGB(8, 4) & 0xffffff);

        // The clip starts at x 25, past the zoomed width of 20, so nothing is visible.
        assertNull(c.drawClippedScaledImage(g, new Rectangle(25, 0, 5, 5), img, 10, 8, 20, 16));
    }
}
