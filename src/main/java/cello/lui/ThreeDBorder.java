/*
 * Border of equal width on every side. It is drawn as width nested one-pixel rings, with one
 * colour on the top and left edges and another on the bottom and right. Subclasses reuse
 * paintFrame with the colours swapped.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/** A raised frame: light top and left edges, dark bottom and right ones. */
public class ThreeDBorder extends Border {

    int width;

    public ThreeDBorder() {
        this(1);
    }

    public ThreeDBorder(int width) {
        this.width = width;
    }

    public Insets getInsets() {
        return new Insets(width, width, width, width);
    }

    public void paint(Component c, Graphics g, int x, int y, int w, int h) {
        paintFrame(g, x, y, w, h, Color.white, Color.gray);
    }

    /**
     * Ring i sits i pixels inside the area. The bottom and right lines are drawn after the top and
     * left ones, so the two corners they share end up in bottomRight.
     */
    void paintFrame(Graphics g, int x, int y, int w, int h, Color topLeft, Color bottomRight) {
        for (int i = 0; i < width; i++) {
            g.setColor(topLeft);
            g.drawLine(x + i, y + i, x + w - 1 - i, y + i);
            g.drawLine(x + i, y + i, x + i, y + h - 1 - i);
            g.setColor(bottomRight);
            g.drawLine(x + i, y + h - 1 - i, x + w - 1 - i, y + h - 1 - i);
            g.drawLine(x + w - 1 - i, y + i, x + w - 1 - i, y + h - 1 - i);
        }
    }
}
