/*
 * Hooks a mouse listener on each added component. The listener writes the component's text into
 * the shared status label when the mouse enters and sets the label to an empty string when it
 * leaves, so one instance serves any number of components.
 */
package cello.lui.tools;

import cello.lui.lLabel;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Shows a component's hint in the status line while the mouse is over it. */
public class HoverListener {

    lLabel status;

    public HoverListener(lLabel status) {
        this.status = status;
    }

    public void add(Component c, final String text) {
        c.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                status.setText(text);
            }

            public void mouseExited(MouseEvent e) {
                status.setText("");
            }
        });
    }
}
