/*
 * Single-method listener that receives a DragEvent for each dropped row.
 */
package cello.lui;

import java.util.EventListener;

/** Told when a list row is dropped on another row. */
public interface DragListener extends EventListener {

    void itemDragged(DragEvent e);
}
