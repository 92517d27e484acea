/*
 * Scrolls one child view by moving it to negative coordinates, so position is the view point shown
 * at the viewport's top-left corner. setViewPosition and doLayout both clamp it to the range from
 * 0 to view size minus viewport size, and setViewPosition tells an enclosing lScrollPane to
 * repaint its bars. getViewPosition returns a copy, so callers can change that point freely but
 * must call setViewPosition to scroll.
 */
package cello.lui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Shows one view at a view position: the view sits at minus the position and is sized to its
 * preferred size, at least the viewport's size.
 */
public class lViewport extends lComponent {

    Component view;
    Point position = new Point();

    public lViewport(Component view) {
        this.view = view;
        add(view);
    }

    public Component getView() {
        return view;
    }

    /** The shown part of the view, in view coordinates. */
    public Rectangle getViewRect() {
        return new Rectangle(position.x, position.y, getWidth(), getHeight());
    }

    /** The centre of the shown part, in view coordinates. */
    public Point getCenterLocation() {
        return new Point(position.x + getWidth() / 2, position.y + getHeight() / 2);
    }

    public Point getViewPosition() {
        return new Point(position);
    }

    /** Moves the view to show it from p on, clamped to the view; a scroll pane around follows. */
    public void setViewPosition(Point p) {
        // When the view is smaller than the viewport, the upper bound goes negative and the max
        // with 0 wins, so the position becomes 0. Example: a view 500 wide, a viewport 200 wide
        // and p.x 400 give 300.
        int x = Math.max(0, Math.min(p.x, view.getWidth() - getWidth()));
        int y = Math.max(0, Math.min(p.y, view.getHeight() - getHeight()));
        if (x == position.x && y == position.y) return;
        position = new Point(x, y);
        view.setLocation(-x, -y);
        if (getParent() instanceof lScrollPane) ((lScrollPane) getParent()).repaintBars();
    }

    /** Scrolls as little as needed to show r (view coordinates). */
    public void scrollRectToVisible(Rectangle r) {
        int x = position.x, y = position.y;
        // The far edge is aligned first and the near edge second, so when r is larger than the
        // viewport its top-left corner stays visible.
        if (r.x + r.width > x + getWidth()) x = r.x + r.width - getWidth();
        if (r.x < x) x = r.x;
        if (r.y + r.height > y + getHeight()) y = r.y + r.height - getHeight();
        if (r.y < y) y = r.y;
        setViewPosition(new Point(x, y));
    }

    public void doLayout() {
        Dimension d = view.getPreferredSize();
        int w = Math.max(d.width, getWidth()), h = Math.max(d.height, getHeight());
        // The view may have shrunk: keep the position inside it.
        position.x = Math.max(0, Math.min(position.x, w - getWidth()));
        position.y = Math.max(0, Math.min(position.y, h - getHeight()));
        view.setBounds(-position.x, -position.y, w, h);
    }

    public Dimension getPreferredSize() {
        return preferredSize != null ? super.getPreferredSize() : view.getPreferredSize();
    }
}
