/*
 * Shows progress in a non-resizable AWT Dialog that belongs to the window containing main and
 * holds one lightweight panel. The constructor stores message, note and range, then builds,
 * centres and shows the dialog. setNote and increment update the state and call paintNow, which
 * repaints the panel at once and syncs the toolkit so the change reaches the screen while the
 * caller keeps the event thread busy. close disposes the dialog, and after that, or when no dialog
 * was made, updates only change the fields.
 */
package cello.lui.tools;

import cello.lui.EmptyBorder;
import cello.lui.lComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * A small popup over main's window with a message, a note and a bar from min to max. Callers run
 * their work on the event thread, so every change is painted at once. Without a display, or when
 * main is not showing, nothing is shown but the count still goes on.
 */
public class ProgressHandler {

    String message, note;
    int min, max, value;
    Dialog window;
    ProgressPanel panel;

    /** cancelable and modal are false at every call: the popup has no cancel button and never blocks. */
    public ProgressHandler(LanguageHandler lang, Component main, String title, String message, String note,
                           int min, int max, boolean cancelable, boolean modal) {
        this.message = message;
        this.note = note;
        this.min = min;
        this.max = max;
        value = min;
        if (GraphicsEnvironment.isHeadless() || !main.isShowing()) return;
        Component owner = main;
        while (!(owner instanceof Window)) owner = owner.getParent();
        window = new Dialog((Window) owner, title);
        window.setResizable(false);
        window.add(panel = new ProgressPanel());
        window.pack();
        // Centred over main's window.
        Rectangle b = owner.getBounds();
        // Example: an owner at (100, 50) sized 800x600 and a dialog of 280x110 put the dialog at
        // (360, 295).
        window.setLocation(b.x + (b.width - window.getWidth()) / 2, b.y + (b.height - window.getHeight()) / 2);
        window.setVisible(true);
        paintNow();
    }

    public void setNote(String note) {
        this.note = note;
        paintNow();
    }

    public void increment() {
        value++;
        paintNow();
    }

    public void close() {
        if (window != null) window.dispose();
        window = null;
    }

    void paintNow() {
        if (window == null) return;
        panel.repaintNow();
        Toolkit.getDefaultToolkit().sync();
    }

    /** Message, note and bar, painted in one piece. */
    class ProgressPanel extends lComponent {

        ProgressPanel() {
            setOpaque(true);
            setBackground(Color.lightGray);
            addBorder(new EmptyBorder(8, 10, 8, 10));
            setPreferredSize(260, 76);
        }

        public void paintContents(Graphics g, Dimension size) {
            FontMetrics fm = getFontMetrics(getFont());
            int line = fm.getHeight();
            g.setColor(Color.black);
            g.drawString(message, 0, fm.getAscent());
            g.drawString(note, 0, line + fm.getAscent());
            int y = 2 * line + 4;
            int h = size.height - y;
            // value is capped at max, so extra increments leave a full bar, and the product is
            // computed in long so that width times value stays exact. Example: width 240, range
            // 0..10 and value 5 give 238 * 5 / 10 = 119.
            int w = (int) ((long) (size.width - 2) * (Math.min(value, max) - min) / (max - min));
            g.setColor(Color.darkGray);
            g.drawRect(0, y, size.width - 1, h - 1);
            g.setColor(new Color(0, 0, 128));
            g.fillRect(1, y + 1, w, h - 2);
        }
    }
}
