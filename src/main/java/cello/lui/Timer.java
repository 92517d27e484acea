/*
 * Thin wrapper over javax.swing.Timer: the constructor builds it from the delay and the listener,
 * and start and stop pass straight through.
 */
package cello.lui;

import java.awt.event.ActionListener;

/** Calls its listener every delay milliseconds on the event thread until stopped. */
public class Timer {

    javax.swing.Timer timer;

    public Timer(int delay, ActionListener listener) {
        timer = new javax.swing.Timer(delay, listener);
    }

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }
}
