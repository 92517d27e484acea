/*
 * Abstract border that reports the space it reserves through getInsets and may draw into that
 * space; by default paint draws nothing.
 */
package cello.lui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

/** A border that lComponent.addBorder stacks around the contents. */
public abstract class Border {

    public abstract Insets getInsets();

    /** Paints the border inside (x, y, w, h) of the component. */
    public void paint(Component c, Graphics g, int x, int y, int w, int h) {
    }
}
