/*
 * Sunken form of ThreeDBorder: the insets and ring drawing are the same, but gray goes on top and
 * left and white on bottom and right.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/** A sunken frame: dark top and left edges, light bottom and right ones. */
public class ThreeDBorder2 extends ThreeDBorder {

    public ThreeDBorder2() {
        super();
    }

    public ThreeDBorder2(int width) {
        super(width);
    }

    public void paint(Component c, Graphics g, int x, int y, int w, int h) {
        paintFrame(g, x, y, w, h, Color.gray, Color.white);
    }
}
