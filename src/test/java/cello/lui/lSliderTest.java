/*
 * Simulates a mouse drag across a 110-pixel-wide lSlider ranging from 0 to 255. It checks that
 * adjustment events come only between the life listener's start and finish callbacks. Pressing at
 * x 0 gives a value near the minimum. Dragging to x 55, about half the width, gives a value near
 * 127. A later programmatic setValue changes the value but fires no event.
 */
package cello.lui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import org.junit.Test;

public class lSliderTest {

    @Test
    public void dragFiresValuesBetweenLifeStartAndFinish() {
        final lSlider s = new lSlider(0, 255, 100);
        s.setBounds(0, 0, 110, 15);
        final List<String> log = new ArrayList<String>();
        s.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                assertTrue(e.getSource() == s);
                log.add("v" + e.getValue());
            }
        });
        s.addLifeListener(new LifeListener() {
            public void lifeStarted(EventObject e) {
                log.add("start");
            }
            public void lifeFinished(EventObject e) {
                log.add("finish");
            }
        });
        mouse(s, MouseEvent.MOUSE_PRESSED, 0);
        mouse(s, MouseEvent.MOUSE_DRAGGED, 55);
        mouse(s, MouseEvent.MOUSE_RELEASED, 55);
        // Exactly four entries are expected: start, the press value, the drag value and finish, so
        // the release adds no value event.
        assertEquals(4, log.size());
        assertEquals("start", log.get(0));
        assertEquals("finish", log.get(3));
        assertTrue(log.get(1), Integer.parseInt(log.get(1).substring(1)) < 10);
        int mid = Integer.parseInt(log.get(2).substring(1));
        assertTrue(log.get(2), mid > 110 && mid < 145);
        // The slider keeps the last value it reported.
        assertEquals(mid, s.getValue());

        s.setValue(30);
        assertEquals(30, s.getValue());
        assertEquals(4, log.size());
    }

    static void mouse(lSlider s, int id, int x) {
        // y 7 falls inside the 15-pixel height, so every event hits the slider.
        s.dispatchEvent(new MouseEvent(s, id, 0L, InputEvent.BUTTON1_MASK, x, 7, 1, false, MouseEvent.BUTTON1));
    }
}
