/*
 * Event that carries the dragged row as its source and the row index it was dropped on, read
 * through getNewPosition.
 */
package cello.lui;

import java.util.EventObject;

/** A dragged list row (the source) and the row it was dropped on. */
public class DragEvent extends EventObject {

    int newPosition;

    public DragEvent(Object source, int newPosition) {
        super(source);
        this.newPosition = newPosition;
    }

    public int getNewPosition() {
        return newPosition;
    }
}
