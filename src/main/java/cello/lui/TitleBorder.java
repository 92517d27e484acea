/*
 * Border that draws a gray rectangle whose top edge runs through the middle of the caption line,
 * then clears a background-coloured strip behind the caption and writes the text over it. The
 * insets reserve one font height plus 2 pixels at the top and 4 on the other sides.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;

/** A frame with a caption in its top edge. */
public class TitleBorder extends Border {

    String text;
    Component owner;
    static final Font font = new Font("Dialog", Font.PLAIN, 11);

    public TitleBorder(String text) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
        if (owner != null) owner.repaint();
    }

    public Insets getInsets() {
        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
        return new Insets(fm.getHeight() + 2, 4, 4, 4);
    }

    public void paint(Component c, Graphics g, int x, int y, int w, int h) {
        // Remembers the last component painted so that setText can repaint it; before the first
        // paint, setText only stores the text.
        owner = c;
        FontMetrics fm = g.getFontMetrics(font);
        int mid = y + fm.getHeight() / 2;
        g.setColor(Color.gray);
        // The height makes the frame span from mid to one pixel above the area's bottom; y=0, h=50
        // and font height 14 give mid 7 and a 41-tall rectangle covering rows 7 to 48.
        g.drawRect(x + 1, mid, w - 3, h - mid + y - 2);
        g.setColor(c.getBackground());
        g.fillRect(x + 6, y, fm.stringWidth(text) + 4, fm.getHeight());
        g.setColor(Color.black);
        g.setFont(font);
        g.drawString(text, x + 8, y + fm.getAscent());
    }
}
