/*
 * Draws one text row of a list: a white or tinted background by the selected flag, the text inset
 * four pixels and vertically centred, bold while the cursor flag is set, and a one-pixel frame
 * around the whole row on top of what the superclass paints. setText always repaints, while
 * setSelected repaints only when the state really changes.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/** One row of an lList: a line of text, marked when selected, framed when it is the list's cursor row. */
public class lListItem extends lComponent {

    static final Color SELECTED_COLOR = new Color(0xb8cfe5);
    static final Color CURSOR_COLOR = new Color(0x1c3f8c);

    String text;
    boolean selected = false;
    boolean cursor = false;

    public lListItem(String text) {
        this.text = text;
        setFont(new Font("Dialog", Font.PLAIN, 12));
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected == selected) return;
        this.selected = selected;
        repaint();
    }

    /** Whether this row is the list's cursor row (lList.setCursor). */
    public boolean isCursor() {
        return cursor;
    }

    public Dimension getPreferredSize() {
        if (preferredSize != null) return super.getPreferredSize();
        // Measured in bold even when this is not the cursor row, so the width does not change when
        // the row becomes the cursor and its text turns bold. The 8 is the 4-pixel text inset on
        // each side; the 4 is a 2-pixel margin above and below.
        FontMetrics fm = getFontMetrics(getFont().deriveFont(Font.BOLD));
        java.awt.Insets in = getInsets();
        return new Dimension(fm.stringWidth(text) + 8 + in.left + in.right, fm.getHeight() + 4 + in.top + in.bottom);
    }

    public void paintBackground(Graphics g, Dimension size) {
        g.setColor(selected ? SELECTED_COLOR : Color.white);
        g.fillRect(0, 0, size.width, size.height);
    }

    public void paintContents(Graphics g, Dimension size) {
        Font f = getFont();
        if (cursor) f = f.deriveFont(Font.BOLD);
        FontMetrics fm = getFontMetrics(f);
        g.setFont(f);
        g.setColor(enabled ? Color.black : Color.gray);
        g.drawString(text, 4, (size.height - fm.getHeight()) / 2 + fm.getAscent());
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (cursor) {
            g.setColor(CURSOR_COLOR);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
