/*
 * Listener pair that brackets a continuous change: lifeStarted at its start, lifeFinished at its
 * end.
 */
package cello.lui;

import java.util.EventListener;
import java.util.EventObject;

/** Told when a continuous change (a slider drag) starts and when it ends. */
public interface LifeListener extends EventListener {

    void lifeStarted(EventObject e);

    void lifeFinished(EventObject e);
}
