/*
 * A drop-down chooser: the box paints the current entry and an arrow, and a press toggles a
 * non-focusable Window, owned by the nearest ancestor window, that holds the shared lList. While
 * the popup is open, a toolkit-wide listener and an owner-window listener close it on presses
 * elsewhere or on deactivation, and closePopup undoes exactly what openPopup registered. The
 * list's ItemEvent is turned back into an index, which becomes the selection and is reported to
 * this box's ItemListeners only when it differs.
 */
package cello.lui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows the chosen entry with an arrow; a click drops down the entries' lList in a popup window.
 * Choosing an enabled entry sets the selection and fires an ItemEvent with the entry string.
 */
public class lComboBox extends lComponent implements ItemSelectable {

    /**
     * Width in pixels of the arrow column at the right edge, which is also added to the preferred
     * width.
     */
    static final int ARROW = 16;

    /**
     * items and the list rows line up by index; the array is kept as it was passed in.
     */
    String[] items;
    int selection = 0;
    lList list = new lList();
    /**
     * Non-null from openPopup until closePopup.
     */
    Window popup;

    /** Closes the popup on a press anywhere outside it and outside the box. */
    AWTEventListener outsidePress = new AWTEventListener() {
        public void eventDispatched(AWTEvent e) {
            if (e.getID() != MouseEvent.MOUSE_PRESSED) return;
            // Walks up from the pressed component. Presses on the box are left to
            // processMouseEvent, which toggles; closing here as well would make that press reopen
            // the popup.
            for (Component c = (Component) e.getSource(); c != null; c = c.getParent()) {
                if (c == popup || c == lComboBox.this) return;
            }
            closePopup();
        }
    };

    /** Closes the popup when the owner window loses the focus. */
    WindowAdapter ownerDeactivated = new WindowAdapter() {
        public void windowDeactivated(WindowEvent e) {
            // The popup is non-focusable, so clicks in it leave the owner active, and only a focus
            // change elsewhere gets here.
            closePopup();
        }
    };

    public lComboBox(String[] items) {
        this.items = items;
        setFont(new Font("Dialog", Font.PLAIN, 12));
        setOpaque(true);
        setBackground(Color.white);
        addBorder(new EmptyBorder(Color.gray, 1));
        // The rows are built once from items, so row i always stands for items[i].
        for (int i = 0; i < items.length; i++) list.addItem(items[i]);
        list.addBorder(new EmptyBorder(Color.gray, 1));
        list.selectSingleItem(selection);
        list.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // The popup closes first, whether or not the choice changed.
                closePopup();
                int i = 0;
                while (list.getComponent(i) != e.getItem()) i++;
                // Choosing the current entry again fires nothing.
                if (i == selection) return;
                setSelection(i);
                // The event carries the entry string, not the row component that lList reports.
                fireItemEvent(new ItemEvent(lComboBox.this, ItemEvent.ITEM_STATE_CHANGED, items[i], ItemEvent.SELECTED));
            }
        });
    }

    public lList getList() {
        return list;
    }

    public int getSelection() {
        return selection;
    }

    /** Shows entry i as chosen (no event). */
    public void setSelection(int i) {
        selection = i;
        // Keeps the list's highlighted row in step, so the popup opens on the chosen entry.
        list.selectSingleItem(i);
        repaint();
    }

    public Object[] getSelectedObjects() {
        return new Object[] {items[selection]};
    }

    //---- Popup -------------------------------------
    void openPopup() {
        Component owner = this;
        while (owner != null && !(owner instanceof Window)) owner = owner.getParent();
        if (owner == null) return;
        popup = new Window((Window) owner);
        // A non-focusable popup leaves the focus, and with it the active state, in the owner
        // window.
        popup.setFocusableWindowState(false);
        // The same lList instance is moved into each new popup and taken out again on close.
        popup.add(list);
        Dimension d = list.getPreferredSize();
        Point p = getLocationOnScreen();
        // Places the popup just below the box in screen coordinates, at least as wide as the box
        // and as tall as the list wants.
        popup.setBounds(p.x, p.y + getHeight(), Math.max(getWidth(), d.width), d.height);
        popup.setVisible(true);
        // The toolkit-wide listener sees presses in every window of the application, which is how
        // presses outside both the box and the popup are caught.
        Toolkit.getDefaultToolkit().addAWTEventListener(outsidePress, AWTEvent.MOUSE_EVENT_MASK);
        ((Window) owner).addWindowListener(ownerDeactivated);
    }

    void closePopup() {
        if (popup == null) return;
        Toolkit.getDefaultToolkit().removeAWTEventListener(outsidePress);
        // getOwner is the window openPopup registered on, so the same listener object is removed
        // from it.
        popup.getOwner().removeWindowListener(ownerDeactivated);
        // Taking the list out before dispose frees it for the next popup window.
        popup.remove(list);
        popup.dispose();
        popup = null;
    }

    protected void processMouseEvent(MouseEvent e) {
        // Each enabled press toggles: it opens when closed and closes when open.
        if (e.getID() == MouseEvent.MOUSE_PRESSED && enabled) {
            if (popup == null) openPopup();
            else closePopup();
        }
        super.processMouseEvent(e);
    }

    //---- Looks -------------------------------------
    public Dimension getPreferredSize() {
        // An explicit setPreferredSize wins.
        if (preferredSize != null) return super.getPreferredSize();
        FontMetrics fm = getFontMetrics(getFont());
        int w = 0;
        for (int i = 0; i < items.length; i++) w = Math.max(w, fm.stringWidth(items[i]));
        Insets in = getInsets();
        // The widest entry plus 4 pixels of padding on each side plus the arrow column; a widest
        // entry of 60 with a 1-pixel border all round gives 60+8+16+2 = 86.
        return new Dimension(w + 8 + ARROW + in.left + in.right, fm.getHeight() + 6 + in.top + in.bottom);
    }

    public void paintContents(Graphics g, Dimension size) {
        FontMetrics fm = getFontMetrics(getFont());
        g.setColor(enabled ? Color.black : Color.gray);
        // Centres the text vertically: the baseline is the top of the centred line box plus the
        // ascent.
        g.drawString(items[selection], 4, (size.height - fm.getHeight()) / 2 + fm.getAscent());
        // The arrow column sits flush right inside the insets.
        int ax = size.width - ARROW;
        g.setColor(new Color(0xe4e4e4));
        g.fillRect(ax, 0, ARROW, size.height);
        g.setColor(enabled ? Color.darkGray : Color.gray);
        int cx = ax + ARROW / 2, cy = size.height / 2 - 2;
        // A downward triangle from (cx-4, cy) to (cx+5, cy) with its tip at (cx, cy+5).
        g.fillPolygon(new int[] {cx - 4, cx + 5, cx}, new int[] {cy, cy, cy + 5}, 3);
    }

    //---- Listeners ---------------------------------
    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    void fireItemEvent(ItemEvent e) {
        // getListeners returns a typed array, so listeners added during the loop are not called
        // this time.
        ItemListener[] ls = listenerList.getListeners(ItemListener.class);
        for (int i = 0; i < ls.length; i++) ls[i].itemStateChanged(e);
    }
}
