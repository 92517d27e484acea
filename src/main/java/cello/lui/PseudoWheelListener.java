/*
 * Receives a mouse event together with a wheel rotation count supplied separately.
 */
package cello.lui;

import java.awt.event.MouseEvent;

public interface PseudoWheelListener {

    void mouseWheelMoved(MouseEvent e, int wheelRotation);
}
