/*
 * Keeps the members of one group in insertion order. add marks the first member pressed through
 * the field directly, with no repaint and no release of others. releaseOthers clears every other
 * pressed member through setPressed(false), which repaints it.
 */
package cello.lui;

import java.util.Vector;

/** A set of toggle buttons of which one is pressed at a time; the first one added starts pressed. */
public class lToggleButtonGroup {

    Vector buttons = new Vector();

    public lToggleButtonGroup() {
    }

    void add(lToggleButton b) {
        buttons.addElement(b);
        if (buttons.size() == 1) b.pressed = true;
    }

    void releaseOthers(lToggleButton b) {
        for (int i = 0; i < buttons.size(); i++) {
            lToggleButton other = (lToggleButton) buttons.elementAt(i);
            if (other != b && other.pressed) other.setPressed(false);
        }
    }
}
