/*
 * Wraps an AWT Image and blocks in the constructor until a MediaTracker reports it loaded, so
 * width and height are known when asked; a null image reports zero size and paints nothing.
 */
package cello.lui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/** An image painted at its own size. */
public class ImageIcon {

    Image image;
    /**
     * MediaTracker needs a component to be built, so one shared placeholder serves every icon.
     */
    static final Component tracker_owner = new Component() { };

    public ImageIcon(Image image) {
        this.image = image;
        if (image == null) return;
        MediaTracker tracker = new MediaTracker(tracker_owner);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; the image may then be only partly loaded, and its
            // width or height may read as -1.
            Thread.currentThread().interrupt();
        }
    }

    public int getIconWidth() {
        return image == null ? 0 : image.getWidth(null);
    }

    public int getIconHeight() {
        return image == null ? 0 : image.getHeight(null);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image != null) g.drawImage(image, x, y, c);
    }
}
