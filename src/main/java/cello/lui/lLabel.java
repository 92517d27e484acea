/*
 * Draws a single string in the foreground colour, 2 pixels inside the left inset and centred
 * vertically, and sizes itself to fit that string.
 */
package cello.lui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/** One line of text. */
public class lLabel extends lComponent {

    String text;

    public lLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        java.awt.Insets in = getInsets();
        // Text width plus 2 pixels on each side, and the font height plus 2 in all, plus the
        // insets.
        return new Dimension(fm.stringWidth(text) + 4 + in.left + in.right, fm.getHeight() + 2 + in.top + in.bottom);
    }

    public void paintContents(Graphics g, Dimension size) {
        FontMetrics fm = getFontMetrics(getFont());
        g.setColor(getForeground());
        // The baseline is the top of the vertically centred line box plus the ascent.
        g.drawString(text, 2, (size.height - fm.getHeight()) / 2 + fm.getAscent());
    }
}
