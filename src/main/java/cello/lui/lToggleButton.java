/*
 * A button with a sticky pressed state. click sets the state and then runs the lButton click.
 * isDown reports pressed or the transient down flag, so the pushed look stays after the mouse is
 * released. With a group, setPressed(true) has the group release every other member, and
 * draw_style 0 paints a tab instead of a button face.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A button that stays pushed in after a click until the next one. In a group, pushing one
 * releases the others and the pushed one stays pushed when clicked again.
 */
public class lToggleButton extends lButton {

    boolean pressed = false;
    int draw_style = 1;       // 0 = flat tab, otherwise a button
    lToggleButtonGroup group;

    public lToggleButton(ImageIcon icon) {
        super(icon);
    }

    public lToggleButton(lToggleButtonGroup group, String text) {
        super(text);
        this.group = group;
        if (group != null) group.add(this);
    }

    public boolean isPressed() {
        return pressed;
    }

    /** Sets the state without an event; pressing one of a group releases the others. */
    public void setPressed(boolean b) {
        pressed = b;
        if (b && group != null) group.releaseOthers(this);
        repaint();
    }

    public void setDrawStyle(int style) {
        draw_style = style;
        repaint();
    }

    protected void click() {
        // With a group the new state is always true, whatever it was, so a click never leaves a
        // group with no member pressed; alone, the state flips.
        setPressed(group != null || !pressed);
        super.click();
    }

    boolean isDown() {
        return pressed || down;
    }

    public void paintContents(Graphics g, Dimension size) {
        if (draw_style != 0) {
            super.paintContents(g, size);
            return;
        }
        // A tab: the pressed one is light and open at the bottom, the others darker and underlined.
        int w = size.width - 1, h = size.height - 1;
        g.setColor(pressed ? face : over && enabled ? faceOver : faceDark);
        g.fillRect(0, 0, size.width, size.height);
        if (pressed) {
            g.setColor(Color.white);
            g.drawLine(0, 0, w, 0);
            g.drawLine(0, 0, 0, h);
            g.setColor(Color.gray);
            g.drawLine(w, 0, w, h);
        } else {
            g.setColor(Color.gray);
            g.drawLine(0, h, w, h);
        }
        paintLabel(g, size, 0);
    }
}
