/*
 * Routes mouse presses and drags on an enabled box to the subclass's pick, and lets subclasses
 * notify ChangeListeners through the listenerList inherited from lComponent. Each subclass decides
 * whether a pick changed anything before it fires.
 */
package cello.lui;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

/** A colour control: a press or drag picks with the mouse, and a change reaches ChangeListeners. */
abstract class lColorBox extends lComponent {

    lColorBox() {
        // Motion events must be enabled as well, or drags never reach processMouseMotionEvent;
        // lComponent enables only plain mouse events.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    void fireStateChanged() {
        EventObject e = new EventObject(this);
        Object[] l = listenerList.getListenerList();
        for (int i = 0; i < l.length; i += 2) {
            // EventListenerList stores class and listener pairs, so even slots hold the class and
            // odd slots the listener; all listeners share one EventObject.
            if (l[i] == ChangeListener.class) ((ChangeListener) l[i + 1]).stateChanged(e);
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        // super runs first so lComponent updates hover and focus before the pick.
        if (e.getID() == MouseEvent.MOUSE_PRESSED && enabled) pick(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && enabled) pick(e);
    }

    /** Takes the value under the mouse. */
    abstract void pick(MouseEvent e);
}
