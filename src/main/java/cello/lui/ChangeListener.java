/*
 * Listener told through stateChanged, with a plain EventObject, when some watched state changes.
 */
package cello.lui;

import java.util.EventListener;
import java.util.EventObject;

public interface ChangeListener extends EventListener {

    void stateChanged(EventObject e);
}
