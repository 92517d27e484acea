/*
 * Drives an lList of three rows with real mouse press and release events on the row components.
 * Both listeners append to one shared list, so each test can check the exact count, order and type
 * of events. A press and release within one row selects it and fires SELECTED. A release over
 * another row fires only a DragEvent carrying the target index. A disabled row ignores the click
 * entirely.
 */
package cello.lui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class lListTest {

    lList list;
    Component[] rows;
    /**
     * This one list collects ItemEvents and DragEvents in arrival order; each test gets a fresh
     * copy.
     */
    List<EventObject> events = new ArrayList<EventObject>();

    @Before
    public void setUp() {
        list = new lList();
        list.addItem("a");
        list.addItem("b");
        list.addItem("c");
        // Giving the list a size and laying it out gives the rows real heights and y positions,
        // which the drop test depends on.
        list.setBounds(0, 0, 100, 300);
        list.doLayout();
        rows = list.getComponents();
        list.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                events.add(e);
            }
        });
        list.addDragListener(new DragListener() {
            public void itemDragged(DragEvent e) {
                events.add(e);
            }
        });
    }

    /** Press on row, release at y in that row's coordinates (AWT delivers the release to the pressed row). */
    void pressRelease(Component row, int releaseY) {
        row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 3, 1, false, MouseEvent.BUTTON1));
        // The release carries no button-down modifier, because the button has just been let go.
        row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_RELEASED, 0, 0, 5, releaseY, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void clickSelectsRowAndFiresSelected() {
        pressRelease(rows[1], 3);
        assertEquals(1, events.size());
        ItemEvent e = (ItemEvent) events.get(0);
        assertSame(list, e.getSource());
        assertSame(rows[1], e.getItem());
        assertEquals(ItemEvent.SELECTED, e.getStateChange());
        assertTrue(((lListItem) rows[1]).isSelected());
        assertFalse(((lListItem) rows[0]).isSelected());
    }

    @Test
    public void dropOnOtherRowFiresDragOnly() {
        // Guards against a layout that left rows with zero height, where no drop position could be
        // measured.
        assertTrue(rows[0].getHeight() > 0);
        // The release y points into row 2, so the press on row 0 ends as a drop on another row.
        pressRelease(rows[0], rows[2].getY() + 2);
        assertEquals(1, events.size());
        DragEvent e = (DragEvent) events.get(0);
        assertSame(rows[0], e.getSource());
        assertEquals(2, e.getNewPosition());
        // Straight after the drop, the list's child order is unchanged and row 0 is not selected.
        assertSame(rows[0], list.getComponent(0));
        assertFalse(((lListItem) rows[0]).isSelected());
    }

    @Test
    public void disabledRowCannotBeChosen() {
        rows[2].setEnabled(false);
        // A click on the disabled row fires no event and leaves it unselected.
        pressRelease(rows[2], 3);
        assertEquals(0, events.size());
        assertFalse(((lListItem) rows[2]).isSelected());
    }
}
