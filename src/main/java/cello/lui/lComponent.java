/*
 * Base container for the lightweight widgets. paint fills the background, then draws each border
 * in stack order as the area shrinks inward, then calls the subclass's paintContents through a
 * Graphics moved to the content origin, and finally paints any children. getInsets sums the extra
 * insets and every border's insets, and the subclasses use it to convert mouse positions and to
 * size themselves. The class also tracks hover, focus and enabled flags from AWT events, holds the
 * shared EventListenerList, and passes wheel and key events to hooks that subclasses override.
 */
package cello.lui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Vector;
import javax.swing.event.EventListenerList;

/**
 * Base of the lightweight widgets: stacked borders and insets, a paintBackground / paintContents
 * pipeline inside the borders, immediate repaints, and enabled, focus and hover state.
 */
public class lComponent extends Container {

    /**
     * Kept alongside Component's own enabled state and updated with it in setEnabled; subclasses
     * test this flag before they react.
     */
    protected boolean enabled = true;
    /**
     * Set by the last focus event: true after FOCUS_GAINED, false after any other.
     */
    protected boolean focus = false;
    /**
     * Hover flag, set by enter and exit events.
     */
    protected boolean over = false;
    /** When set, a mouse press does not request the focus; the component handles focus itself. */
    protected boolean disableMouseHack = false;
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Borders in the order added; the first is painted outermost.
     */
    Vector borders = new Vector();
    /**
     * Insets from setInsets, added on top of all the border insets.
     */
    Insets extraInsets = new Insets(0, 0, 0, 0);
    /**
     * null means AWT's own computed size is used.
     */
    Dimension preferredSize, maximumSize;
    boolean opaque = false;

    protected lComponent() {
        // Hover tracking and focus on press need mouse events even when no MouseListener is
        // registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        // AWT hands a wheel event on to the nearest ancestor that takes it.
        if (this instanceof PseudoWheelListener) enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    //---- Borders and Insets ------------------------
    public void addBorder(Border border) {
        borders.addElement(border);
        // A border changes the insets, so layout must be redone.
        invalidate();
    }

    protected void setInsets(Insets insets) {
        extraInsets = insets;
        invalidate();
    }

    public Insets getInsets() {
        // The clone keeps the sum from changing extraInsets; extra (2,2,2,2) plus one 1-pixel
        // border gives (3,3,3,3).
        Insets in = (Insets) extraInsets.clone();
        for (int i = 0; i < borders.size(); i++) {
            Insets b = ((Border) borders.elementAt(i)).getInsets();
            in.top += b.top;
            in.left += b.left;
            in.bottom += b.bottom;
            in.right += b.right;
        }
        return in;
    }

    //---- Sizes -------------------------------------
    public void setPreferredSize(int width, int height) {
        setPreferredSize(new Dimension(width, height));
    }

    public void setPreferredSize(Dimension d) {
        preferredSize = d;
        invalidate();
    }

    public Dimension getPreferredSize() {
        // Returns a copy, so a caller that edits the result leaves the stored size as it is.
        return preferredSize != null ? new Dimension(preferredSize) : super.getPreferredSize();
    }

    public void setMaximumSize(int width, int height) {
        maximumSize = new Dimension(width, height);
    }

    public Dimension getMaximumSize() {
        return maximumSize != null ? new Dimension(maximumSize) : super.getMaximumSize();
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public boolean isOpaque() {
        return opaque;
    }

    public void setEnabled(boolean b) {
        enabled = b;
        // super keeps isEnabled in step with the flag.
        super.setEnabled(b);
        repaint();
    }

    //---- Painting ----------------------------------
    public void update(Graphics g) {
        // Going straight to paint leaves all background filling to paintBackground.
        paint(g);
    }

    public void paint(Graphics g) {
        Dimension size = getSize();
        paintBackground(g, size);
        int x = 0, y = 0, w = size.width, h = size.height;
        // Each border gets the rectangle left inside the ones before it; two 1-pixel borders on a
        // 100x20 box get (0,0,100,20) and (1,1,98,18).
        for (int i = 0; i < borders.size(); i++) {
            Border b = (Border) borders.elementAt(i);
            b.paint(this, g, x, y, w, h);
            Insets in = b.getInsets();
            x += in.left;
            y += in.top;
            w -= in.left + in.right;
            h -= in.top + in.bottom;
        }
        // The content area uses all insets, including extraInsets, which no border draws.
        Insets in = getInsets();
        // A translated copy lets paintContents draw from (0,0), and disposing it leaves g
        // untouched for the children.
        Graphics cg = g.create();
        cg.translate(in.left, in.top);
        paintContents(cg, new Dimension(size.width - in.left - in.right, size.height - in.top - in.bottom));
        cg.dispose();
        // Container.paint draws the lightweight children on top of the contents.
        super.paint(g);
    }

    public void paintBackground(Graphics g, Dimension size) {
        // A component that is not opaque leaves its area as it is.
        if (opaque) {
            g.setColor(getBackground());
            g.fillRect(0, 0, size.width, size.height);
        }
    }

    /**
     * An empty hook; subclasses receive a size that is already reduced by the insets.
     */
    public void paintContents(Graphics g, Dimension size) {
    }

    public void repaintNow() {
        repaintNow(0, 0, getWidth(), getHeight());
    }

    public void repaintNow(int x, int y, int w, int h) {
        // Paints at once with the component's own Graphics; when the component is not showing or
        // has no Graphics, an ordinary queued repaint is used.
        Graphics g = isShowing() ? getGraphics() : null;
        if (g == null) {
            repaint(x, y, w, h);
            return;
        }
        // The clip limits the redraw to the given area even though paint draws everything.
        g.clipRect(x, y, w, h);
        paint(g);
        g.dispose();
    }

    /** Intersects r with (x, y, w, h) in place; a negative size means nothing is left. */
    protected void computeIntersection(int x, int y, int w, int h, Rectangle r) {
        // The right and bottom edges are computed before r.x and r.y are overwritten; r =
        // (5,5,20,20) with (0,0,10,10) gives (5,5,5,5).
        int x2 = Math.min(x + w, r.x + r.width);
        int y2 = Math.min(y + h, r.y + r.height);
        r.x = Math.max(x, r.x);
        r.y = Math.max(y, r.y);
        r.width = x2 - r.x;
        r.height = y2 - r.y;
    }

    /**
     * Draws the part of img (w x h, shown at zw x zh) that lies in clip, given in content
     * coordinates. Returns that part as {x1, y1, x2, y2} in zoomed pixels followed by
     * {x1, y1, x2, y2} in image pixels, or null when nothing is visible.
     */
    protected int[] drawClippedScaledImage(Graphics g, Rectangle clip, Image img, int w, int h, int zw, int zh) {
        Rectangle r = clip == null ? new Rectangle(0, 0, zw, zh) : new Rectangle(clip);
        computeIntersection(0, 0, zw, zh, r);
        if (r.width <= 0 || r.height <= 0 || w <= 0 || h <= 0) return null;
        // Image start coordinates round down and end coordinates round up (adding zw-1 before
        // dividing), so every image pixel that touches the clip is included, and long arithmetic
        // keeps the products from overflowing. 100 image pixels shown at 300 with the clip at x
        // 10..20 give image columns 3..7.
        int ix1 = (int) ((long) r.x * w / zw);
        int iy1 = (int) ((long) r.y * h / zh);
        int ix2 = Math.min(w, (int) (((long) (r.x + r.width) * w + zw - 1) / zw));
        int iy2 = Math.min(h, (int) (((long) (r.y + r.height) * h + zh - 1) / zh));
        // At 1:1 the source and destination rectangles are the same.
        if (zw == w && zh == h) {
            g.drawImage(img, ix1, iy1, ix2, iy2, ix1, iy1, ix2, iy2, this);
        } else {
            // Destination edges are the image edges scaled back, so whole image pixels are drawn
            // and may reach a little past the clip; in the example, columns 3..7 land at 9..21.
            g.drawImage(img, (int) ((long) ix1 * zw / w), (int) ((long) iy1 * zh / h),
                    (int) ((long) ix2 * zw / w), (int) ((long) iy2 * zh / h), ix1, iy1, ix2, iy2, this);
        }
        return new int[] {r.x, r.y, r.x + r.width, r.y + r.height, ix1, iy1, ix2, iy2};
    }

    //---- Ancestors ---------------------------------
    public lViewport getlViewport() {
        Container p = getParent();
        while (p != null && !(p instanceof lViewport)) p = p.getParent();
        return (lViewport) p;
    }

    public lScrollPane getlScrollPane() {
        Container p = getParent();
        while (p != null && !(p instanceof lScrollPane)) p = p.getParent();
        return (lScrollPane) p;
    }

    /** Scrolls the enclosing viewport so that this component is shown. */
    protected void scrollFocus(FocusEvent e) {
        lViewport vp = getlViewport();
        // Without a viewport and a view there is nothing to scroll.
        if (vp == null || vp.getView() == null) return;
        Rectangle r = getBounds();
        // getBounds is relative to the parent, so each ancestor's position is added, up to the
        // viewport's view, to give the rectangle in view coordinates.
        for (Component c = getParent(); c != null && c != vp.getView(); c = c.getParent()) {
            r.translate(c.getX(), c.getY());
        }
        vp.scrollRectToVisible(r);
    }

    //---- Events ------------------------------------
    public boolean processComponentKeyEvent(KeyEvent e) {
        // The default hook handles nothing.
        return false;
    }

    protected void processKeyEvent(KeyEvent e) {
        // A true result consumes the event but still hands it to super, so KeyListeners see it
        // marked as consumed.
        if (processComponentKeyEvent(e)) e.consume();
        super.processKeyEvent(e);
    }

    protected void processMouseEvent(MouseEvent e) {
        switch (e.getID()) {
        case MouseEvent.MOUSE_ENTERED:
            over = true;
            break;
        case MouseEvent.MOUSE_EXITED:
            over = false;
            break;
        case MouseEvent.MOUSE_PRESSED:
            // A click moves the focus here only when the component is enabled and
            // focus-traversable.
            if (!disableMouseHack && enabled && isFocusTraversable()) requestFocus();
            break;
        }
        super.processMouseEvent(e);
    }

    protected void processMouseWheelEvent(MouseWheelEvent e) {
        // The hook gets the event and its notch count, and super then still delivers it to
        // MouseWheelListeners.
        if (this instanceof PseudoWheelListener) ((PseudoWheelListener) this).mouseWheelMoved(e, e.getWheelRotation());
        super.processMouseWheelEvent(e);
    }

    protected void processFocusEvent(FocusEvent e) {
        // FOCUS_LOST, or any other focus event, clears the flag.
        focus = e.getID() == FocusEvent.FOCUS_GAINED;
        super.processFocusEvent(e);
    }
}
