/*
 * Drives a ColorManager through synthetic mouse events without showing it. setUp builds one with
 * an opaque black start colour, counts its change events, sizes it and lays it out by hand. Each
 * test then presses tabs or colour areas and checks the resulting colour and how many changes were
 * reported.
 */
package cello.lascaux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cello.lui.ChangeListener;
import cello.lui.lLabel;
import cello.lui.tools.HoverListener;
import cello.lui.tools.LanguageHandler;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import org.junit.Before;
import org.junit.Test;

public class ColorManagerTest {

    ColorManager cm;
    /**
     * JUnit makes a new test instance for each test, so this count starts at 0 every time.
     */
    int changes;

    @Before
    public void setUp() {
        cm = new ColorManager(0xff000000, null, new LanguageHandler("/cello/lascaux/strings.properties"),
                new HoverListener(new lLabel("")));
        cm.addChangeListener(new ChangeListener() {
            public void stateChanged(EventObject e) {
                changes++;
            }
        });
        cm.setSize(200, 300);
        layout(cm);
    }

    /** validate() does nothing without a peer, so the layout is done by hand. */
    static void layout(Container c) {
        c.doLayout();
        for (int i = 0; i < c.getComponentCount(); i++) {
            // Recurses so that nested containers also get their children's bounds.
            if (c.getComponent(i) instanceof Container) layout((Container) c.getComponent(i));
        }
    }

    static void mouse(Component c, int id, int x, int y) {
        // dispatchEvent delivers the event at once on this thread, with button 1 held and a click
        // count of 1.
        c.dispatchEvent(new MouseEvent(c, id, 0L, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    static void click(Component c, int x, int y) {
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
    }

    @Test
    public void rgbTabRedBoxDragSetsRed() {
        click(cm.rgb_tab, 5, 5);
        assertTrue(cm.rgb_tab.isPressed());
        assertFalse(cm.hsb_tab.isPressed());
        assertEquals(1, cm.current_tab);
        // The layout runs again after the tab switch, before the red box's width is read.
        layout(cm);
        Insets in = cm.colorbox_r.getInsets();
        int w = cm.colorbox_r.getWidth() - in.left - in.right;
        // The press at the left edge sets red 0, which leaves the black start colour unchanged.
        // The single expected change therefore comes from the drag to the last column, which gives
        // full red.
        mouse(cm.colorbox_r, MouseEvent.MOUSE_PRESSED, in.left, 3);
        mouse(cm.colorbox_r, MouseEvent.MOUSE_DRAGGED, in.left + w - 1, 3);
        assertEquals(0xffff0000, cm.getColorInt());
        assertEquals(1, changes);
    }

    @Test
    public void webPaletteClickPicksCell() {
        click(cm.web_tab, 5, 5);
        layout(cm);
        // The bottom right cell holds colour 215, white.
        mouse(cm.palette216, MouseEvent.MOUSE_PRESSED, cm.palette216.getWidth() - 2, cm.palette216.getHeight() - 2);
        assertEquals(0xffffffff, cm.getColorInt());
        assertEquals(1, changes);
    }

    @Test
    public void hsbBoxAndHueStripPick() {
        Insets in = cm.colorbox_sb.getInsets();
        // Top right: full saturation and brightness at hue 0.
        click(cm.colorbox_sb, cm.colorbox_sb.getWidth() - in.right - 1, in.top);
        assertEquals(0xffff0000, cm.getColorInt());
        assertEquals(1, changes);
        // The middle of the hue strip is hue 0.5, cyan.
        Component hue = cm.colorbox_sb.getParent().getComponent(1);
        click(hue, hue.getWidth() / 2, hue.getHeight() - 3);
        int c = cm.getColorInt();
        // Only the hue is read back, with a tolerance of 0.02; the full saturation from the first
        // click must survive the hue change.
        float[] hsb = Color.RGBtoHSB(c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff, null);
        assertEquals(0.5f, hsb[0], 0.02f);
        assertEquals(1f, hsb[1], 0.001f);
        assertEquals(2, changes);
    }
}
