/*
 * Lays out its lListItem children as full-width rows stacked at their preferred heights, and
 * handles all row mouse input through one shared MouseAdapter that is added to each row on insert
 * and removed on remove. A press records the row, and the release decides between selecting that
 * row and reporting a drag to the row under the pointer. Selection lives in each row's selected
 * flag; the cursor lives in cursorRow, which updateCursor applies to the rows by index after every
 * insert or remove.
 */
package cello.lui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * A vertical stack of lListItem rows. A click on an enabled row selects it and fires an ItemEvent;
 * pressing on a row and releasing over another one fires a DragEvent (the list itself does not reorder).
 */
public class lList extends lComponent implements ItemSelectable {

    /**
     * -1 means no row. Because it is an index, inserting or removing rows moves the mark to
     * whichever row then holds that index.
     */
    int cursorRow = -1;
    /**
     * The row where the current press began; null when there is no press or the pressed row was
     * disabled.
     */
    lListItem pressed;

    /** Added to every row: rows get the mouse events, the list decides what they mean. */
    MouseAdapter rowMouse = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            lListItem item = (lListItem) e.getComponent();
            // A press on a disabled row starts nothing.
            pressed = item.enabled ? item : null;
        }

        public void mouseReleased(MouseEvent e) {
            lListItem item = pressed;
            pressed = null;
            // Without a press on an enabled row, the release does nothing.
            if (item == null) return;
            // A release arrives at the pressed row; find the row under the pointer in list coordinates.
            Component c = e.getComponent();
            // e.getY() is in the pressed row's coordinates, so adding that row's y gives list
            // coordinates; a release below the last row or in the top inset gives -1 and is
            // ignored.
            int row = rowAt(e.getY() + c.getY());
            if (row < 0) return;
            // A release on the pressed row counts as a click: it selects that row alone and fires
            // an ItemEvent whose item is the row component.
            if (getComponent(row) == item) {
                selectSingleItem(item);
                fireItemEvent(new ItemEvent(lList.this, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
            } else {
                // The DragEvent carries the dragged row and the target index; the row order stays
                // as it is.
                fireDragEvent(new DragEvent(item, row));
            }
        }
    };

    public lList() {
        // Opaque, so the area below the last row is painted white.
        setOpaque(true);
        setBackground(Color.white);
    }

    //---- Rows --------------------------------------
    public void addItem(String text) {
        // Appends the new row at the end.
        insertItem(new lListItem(text), getComponentCount());
    }

    public void insertItem(lListItem item, int row) {
        add(item, row);
        item.addMouseListener(rowMouse);
        // The cursor is kept by index, so the flags are recomputed after the rows shift.
        updateCursor();
        // A new row changes the preferred size and the row positions.
        invalidate();
        repaint();
    }

    public void removeItem(int row) {
        removeItem((lListItem) getComponent(row));
    }

    public void removeItem(lListItem item) {
        remove(item);
        item.removeMouseListener(rowMouse);
        // Drops a press on the removed row.
        if (pressed == item) pressed = null;
        updateCursor();
        invalidate();
        repaint();
    }

    /** Row index of the point's y in list coordinates, or -1 when no row is there. */
    int rowAt(int y) {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            // A linear search over the laid-out bounds; after doLayout the rows are contiguous.
            if (y >= c.getY() && y < c.getY() + c.getHeight()) return i;
        }
        return -1;
    }

    //---- Selection and cursor ----------------------
    /** Selects just this row (no event) and scrolls it into view. */
    public void selectSingleItem(int row) {
        // Every row is set, so any earlier selection is cleared; a row out of range, such as -1,
        // clears them all.
        for (int i = 0; i < getComponentCount(); i++) ((lListItem) getComponent(i)).setSelected(i == row);
        lViewport vp = getlViewport();
        // Scrolls only when this list is itself the viewport's view, since the row bounds are in
        // list coordinates.
        if (vp != null && vp.getView() == this && row >= 0 && row < getComponentCount()) {
            vp.scrollRectToVisible(getComponent(row).getBounds());
        }
    }

    /**
     * An item that is not a row of this list changes nothing.
     */
    public void selectSingleItem(lListItem item) {
        for (int i = 0; i < getComponentCount(); i++) {
            if (getComponent(i) == item) {
                selectSingleItem(i);
                return;
            }
        }
    }

    /** Marks the current row (no event); rows inserted later at that index are marked too. */
    public void setCursor(int row) {
        cursorRow = row;
        updateCursor();
    }

    void updateCursor() {
        for (int i = 0; i < getComponentCount(); i++) {
            lListItem item = (lListItem) getComponent(i);
            // Only rows whose flag changes are repainted.
            if (item.cursor != (i == cursorRow)) {
                item.cursor = i == cursorRow;
                item.repaint();
            }
        }
    }

    public Object[] getSelectedObjects() {
        Vector v = new Vector();
        for (int i = 0; i < getComponentCount(); i++) {
            // Returns the row components themselves, not their text, in row order.
            if (((lListItem) getComponent(i)).isSelected()) v.addElement(getComponent(i));
        }
        return v.toArray();
    }

    //---- Layout ------------------------------------
    public Dimension getPreferredSize() {
        // An explicit setPreferredSize wins.
        if (preferredSize != null) return super.getPreferredSize();
        Insets in = getInsets();
        int w = 0, h = 0;
        for (int i = 0; i < getComponentCount(); i++) {
            Dimension d = getComponent(i).getPreferredSize();
            w = Math.max(w, d.width);
            h += d.height;
        }
        // The width of the widest row and the sum of the row heights, plus the insets.
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    public void doLayout() {
        Insets in = getInsets();
        // Every row gets the full content width.
        int y = in.top, w = getWidth() - in.left - in.right;
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            // Each row takes its preferred height, and rows are stacked from the top inset with no
            // gaps.
            int h = c.getPreferredSize().height;
            c.setBounds(in.left, y, w, h);
            y += h;
        }
    }

    //---- Listeners ---------------------------------
    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    public void addDragListener(DragListener l) {
        listenerList.add(DragListener.class, l);
    }

    void fireItemEvent(ItemEvent e) {
        // getListeners returns a typed array, so listeners added during the loop are not called
        // this time.
        ItemListener[] ls = listenerList.getListeners(ItemListener.class);
        for (int i = 0; i < ls.length; i++) ls[i].itemStateChanged(e);
    }

    void fireDragEvent(DragEvent e) {
        DragListener[] ls = listenerList.getListeners(DragListener.class);
        for (int i = 0; i < ls.length; i++) ls[i].itemDragged(e);
    }
}
