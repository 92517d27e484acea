/*
 * Border that reserves fixed insets and, only when built with a colour, fills that band with the
 * colour.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/** Insets only, or a plain line of one colour when given a colour. */
public class EmptyBorder extends Border {

    Insets insets;
    Color color;

    public EmptyBorder(int top, int left, int bottom, int right) {
        insets = new Insets(top, left, bottom, right);
    }

    public EmptyBorder(Color color, int width) {
        this(width, width, width, width);
        this.color = color;
    }

    public Insets getInsets() {
        // Returns a copy, so a caller that changes the result leaves this border's insets as they
        // were.
        return (Insets) insets.clone();
    }

    public void paint(Component c, Graphics g, int x, int y, int w, int h) {
        if (color == null) return;
        g.setColor(color);
        // Draws insets.top nested rectangles, each one pixel further in, which fill the band; a
        // width of 3 on a 20x10 area outlines 20x10, 18x8 and 16x6.
        for (int i = 0; i < insets.top; i++) g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
    }
}
