/*
 * Wraps a view in an lViewport and paints its own scroll bars in the strip the viewport leaves
 * free at the right and bottom. doLayout decides which bars are needed and sizes the viewport.
 * track, metrics and thumb turn the viewport's state into bar geometry, which painting and the
 * mouse handlers both use, so a bar is hit-tested where it is drawn. Every scroll goes through
 * lViewport.setViewPosition, which clamps the position and calls repaintBars back here.
 */
package cello.lui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * An lViewport with a vertical and a horizontal scroll bar, each shown only when the view is
 * larger than the viewport. Drag a thumb, or click a track to move by a page; the wheel scrolls.
 */
public class lScrollPane extends lComponent {

    static final int BAR = 14, MIN_THUMB = 12, WHEEL_STEP = 16;
    static final Color TRACK = new Color(0xe4e4e4), THUMB = new Color(0xa8b4c8);

    lViewport viewport;
    boolean vbar, hbar;
    /** The bar whose thumb is dragged (0 none, 1 vertical, 2 horizontal) and the grip within the thumb. */
    int dragBar = 0, dragOffset;

    public lScrollPane(Component view) {
        viewport = new lViewport(view);
        add(viewport);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    public lViewport getViewport() {
        return viewport;
    }

    /** Moves the view position by (dx, dy), clamped; the bars follow. */
    public void translateViewPosition(int dx, int dy) {
        Point p = viewport.getViewPosition();
        p.translate(dx, dy);
        viewport.setViewPosition(p);
    }

    void repaintBars() {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
        // Repaints only the bar strips, in component coordinates, so a scroll does not redraw the
        // whole pane.
        if (vbar) repaint(in.left + w - BAR, in.top, BAR, h);
        if (hbar) repaint(in.left, in.top + h - BAR, w, BAR);
    }

    //---- Layout ------------------------------------
    public void doLayout() {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
        Dimension d = viewport.getView().getPreferredSize();
        // The bars depend on each other, since a horizontal bar takes height and a vertical one
        // takes width. Example: a 300x190 view in a 200x200 content area first gets no vertical
        // bar and a horizontal one, because 300 > 200. The recheck then finds 190 > 186, so both
        // bars show.
        vbar = d.height > h;
        hbar = d.width > (vbar ? w - BAR : w);
        if (hbar && !vbar) vbar = d.height > h - BAR;
        viewport.setBounds(in.left, in.top, w - (vbar ? BAR : 0), h - (hbar ? BAR : 0));
        repaint();
    }

    public Dimension getPreferredSize() {
        if (preferredSize != null) return super.getPreferredSize();
        Insets in = getInsets();
        Dimension d = viewport.getView().getPreferredSize();
        return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
    }

    //---- Bars --------------------------------------
    /** Track of a bar in content coordinates. */
    Rectangle track(int bar) {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
        if (bar == 1) return new Rectangle(w - BAR, 0, BAR, h - (hbar ? BAR : 0));
        return new Rectangle(0, h - BAR, w - (vbar ? BAR : 0), BAR);
    }

    /** {track length, view length, shown length, position} along a bar. */
    int[] metrics(int bar) {
        Rectangle t = track(bar);
        Component v = viewport.getView();
        Point p = viewport.getViewPosition();
        if (bar == 1) return new int[] {t.height, v.getHeight(), viewport.getHeight(), p.y};
        return new int[] {t.width, v.getWidth(), viewport.getWidth(), p.x};
    }

    /** {thumb start, thumb length} along a bar. */
    int[] thumb(int bar) {
        int[] m = metrics(bar);
        // The thumb is the track scaled by the shown share of the view, at least MIN_THUMB and at
        // most the whole track; a view of zero length gets the whole track. Example: track 200,
        // view 800, shown 200 gives 200 * 200 / 800 = 50.
        int len = Math.min(m[0], Math.max(MIN_THUMB, m[1] > 0 ? m[0] * m[2] / m[1] : m[0]));
        int range = m[1] - m[2];
        // The position maps the scrollable range onto the free track. With range 600 and position
        // 300, the thumb starts at (200 - 50) * 300 / 600 = 75; with no range it stays at 0.
        return new int[] {range > 0 ? (m[0] - len) * m[3] / range : 0, len};
    }

    public void paintContents(Graphics g, Dimension size) {
        for (int bar = 1; bar <= 2; bar++) {
            if (!(bar == 1 ? vbar : hbar)) continue;
            Rectangle t = track(bar);
            int[] th = thumb(bar);
            g.setColor(TRACK);
            g.fillRect(t.x, t.y, t.width, t.height);
            g.setColor(THUMB);
            if (bar == 1) g.fillRect(t.x + 2, t.y + th[0], t.width - 4, th[1]);
            else g.fillRect(t.x + th[0], t.y + 2, th[1], t.height - 4);
            g.setColor(Color.gray);
            if (bar == 1) g.drawRect(t.x + 2, t.y + th[0], t.width - 5, th[1] - 1);
            else g.drawRect(t.x + th[0], t.y + 2, th[1] - 1, t.height - 5);
        }
        // The square where both bars meet belongs to neither track, so it is filled with the track
        // colour here.
        if (vbar && hbar) {
            g.setColor(TRACK);
            g.fillRect(size.width - BAR, size.height - BAR, BAR, BAR);
        }
    }

    //---- Mouse -------------------------------------
    protected void processMouseEvent(MouseEvent e) {
        Insets in = getInsets();
        int x = e.getX() - in.left, y = e.getY() - in.top;
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            for (int bar = 1; bar <= 2; bar++) {
                if (!(bar == 1 ? vbar : hbar) || !track(bar).contains(x, y)) continue;
                Rectangle t = track(bar);
                int at = bar == 1 ? y - t.y : x - t.x;
                int[] th = thumb(bar);
                // A press on the thumb starts a drag, and dragOffset keeps the grip point so the
                // thumb does not jump to put its start under the pointer.
                if (at >= th[0] && at < th[0] + th[1]) {
                    dragBar = bar;
                    dragOffset = at - th[0];
                } else {
                    // Page towards the click.
                    int page = metrics(bar)[2] * (at < th[0] ? -1 : 1);
                    translateViewPosition(bar == 2 ? page : 0, bar == 1 ? page : 0);
                }
            }
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            dragBar = 0;
        }
        super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragBar != 0) {
            Insets in = getInsets();
            Rectangle t = track(dragBar);
            int at = dragBar == 1 ? e.getY() - in.top - t.y : e.getX() - in.left - t.x;
            int[] m = metrics(dragBar);
            int free = m[0] - thumb(dragBar)[1];
            // Inverts thumb(): the thumb start over the free track, scaled to the scrollable
            // range. With the numbers above, at 100 and dragOffset 25 give 75 * 600 / 150 = 300;
            // setViewPosition clamps drags past either end.
            int pos = free > 0 ? (at - dragOffset) * (m[1] - m[2]) / free : 0;
            Point p = viewport.getViewPosition();
            if (dragBar == 1) p.y = pos;
            else p.x = pos;
            viewport.setViewPosition(p);
        }
        super.processMouseMotionEvent(e);
    }

    protected void processMouseWheelEvent(MouseWheelEvent e) {
        // Each wheel step scrolls only the vertical axis, by the scroll amount times 16 pixels; a
        // negative rotation scrolls up.
        translateViewPosition(0, e.getWheelRotation() * e.getScrollAmount() * WHEEL_STEP);
        super.processMouseWheelEvent(e);
    }
}
