/*
 * Drives a visible lascaux window with synthetic mouse events and checks what each tool leaves in
 * the current layer, the composite, the undo list and the selection. Each test gets a fresh window
 * with a solid RED brush of size 1 and disposes of it afterwards. drag clicks a tool button and
 * then presses, drags and releases on img_pan, all inside one invokeAndWait. Once drag returns,
 * the events have been handled and the test thread can read the results.
 */
package cello.lascaux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the real window (needs a display): mouse events go to its canvas and buttons. */
public class LascauxWindowTest {

    /**
     * Opaque ARGB colours; tests compare pixels with them and with 0, which an untouched pixel
     * holds.
     */
    static final int RED = 0xffff0000, BLACK = 0xff000000;
    lascaux w;

    /** Loaded before any window: made first on the event thread, it can deadlock with the X toolkit. */
    @BeforeClass
    public static void loadEventClass() throws Exception {
        Class.forName("java.awt.event.MouseEvent");
    }

    @Before
    public void open() throws Exception {
        // invokeAndWait blocks until setup is done, so w is ready when the test body starts; a
        // 1-pixel solid brush makes single pixels checkable.
        EventQueue.invokeAndWait(() -> {
            w = new lascaux(null);
            w.setVisible(true);
            w.brush_style.setSelection(Brush.SOLID_BRUSH);
            w.brush_size.setValue(1);
            w.cm.setColor(RED);
        });
    }

    @After
    public void close() throws Exception {
        EventQueue.invokeAndWait(() -> w.dispose());
    }

    /** Picks a tool, presses at the first point, drags through the others and releases at the last. */
    void drag(int tool, int modifiers, int... xy) throws Exception {
        EventQueue.invokeAndWait(() -> {
            click(w.tools[tool]);
            // Index of the last x: six values give last = 4 and one drag at (xy[2], xy[3]), while
            // a single point gives last = 0, a press and release in place with no drag.
            int last = xy.length - 2;
            mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], modifiers);
            for (int i = 2; i <= last; i += 2) mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], modifiers);
            mouse(MouseEvent.MOUSE_RELEASED, xy[last], xy[last + 1], modifiers);
        });
    }

    /**
     * Adds the panel margins so x and y use the same coordinates that pixel reads; modifiers such
     * as CTRL_MASK are added to the button-1 mask.
     */
    void mouse(int id, int x, int y, int modifiers) {
        ImagePanel p = w.img_pan;
        p.dispatchEvent(new MouseEvent(p, id, 0, InputEvent.BUTTON1_MASK | modifiers,
                x + p.margin_width, y + p.margin_height, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Sends a press and a release with button 1 at (2, 2); it does not switch threads, so callers
     * off the event thread use clickNow.
     */
    static void click(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
    }

    void clickNow(Component c) throws Exception {
        EventQueue.invokeAndWait(() -> click(c));
    }

    /**
     * Reads the current layer, not the composite, with rows w.lm.width entries apart.
     */
    int pixel(int x, int y) {
        return w.lm.current_layer.pl.pixels[x + y * w.lm.width];
    }

    @Test
    public void freehandPaintsTheColourWithOneUndoRowAndOneChain() throws Exception {
        drag(lascaux.FREEHAND, 0, 50, 50, 75, 50, 100, 50);
        assertEquals(RED, pixel(75, 50));
        assertEquals(RED, w.lm.combined_pixels[75 + 50 * w.lm.width]);
        assertEquals(0, pixel(75, 60));
        // The whole three-point stroke makes a single undo step, so the list holds two rows.
        assertEquals(2, w.undoList.getComponentCount());
        assertEquals(1, w.ani_man.ani_count);
    }

    @Test
    public void filledRectangleCoversExactlyItsArea() throws Exception {
        // Both corners are inclusive: x 10 to 20 gives 11 columns and y 10 to 15 gives 6 rows, so
        // the 40 x 40 scan must find 66 painted pixels.
        drag(lascaux.RECT_FILL, 0, 10, 10, 15, 12, 20, 15);
        int count = 0;
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                if (pixel(x, y) != 0) count++;
        assertEquals(RED, pixel(10, 10));
        assertEquals(RED, pixel(20, 15));
        assertEquals(11 * 6, count);
    }

    @Test
    public void floodFillStopsAtTheOutline() throws Exception {
        EventQueue.invokeAndWait(() -> w.cm.setColor(BLACK));
        // A BLACK outline from (10, 10) to (30, 30); the RED fill started at (20, 20) must reach
        // the inner corner (11, 29) and leave the outline and everything outside it alone.
        drag(lascaux.RECT, 0, 10, 10, 30, 30);
        EventQueue.invokeAndWait(() -> w.cm.setColor(RED));
        drag(lascaux.FLOOD_FILL, 0, 20, 20);
        assertEquals(RED, pixel(20, 20));
        assertEquals(RED, pixel(11, 29));
        assertEquals(BLACK, pixel(10, 20));
        assertEquals(0, pixel(5, 20));
        assertEquals(0, pixel(35, 35));
    }

    @Test
    public void selectionKeepsTheStrokeInside() throws Exception {
        drag(lascaux.SELECT, 0, 10, 10, 30, 30);
        drag(lascaux.FREEHAND, 0, 0, 20, 50, 20);
        assertEquals(RED, pixel(20, 20));
        assertEquals(0, pixel(5, 20));
        assertEquals(0, pixel(40, 20));
        // With CTRL_MASK the select drag takes columns 15 to 25 out of the selection, so the next
        // stroke at y = 25 paints x = 12 but not x = 20.
        drag(lascaux.SELECT, InputEvent.CTRL_MASK, 15, 0, 25, 40);
        drag(lascaux.FREEHAND, 0, 0, 25, 50, 25);
        assertEquals(RED, pixel(12, 25));
        assertEquals(0, pixel(20, 25));
    }

    @Test
    public void moveShiftsTheLayer() throws Exception {
        drag(lascaux.RECT_FILL, 0, 10, 10, 12, 12);
        // Though pressed outside the square, the move shifts the layer by the press-to-release
        // offset (10, 5), so (11, 11) lands on (21, 16) and its old place empties.
        drag(lascaux.MOVE, 0, 50, 50, 55, 52, 60, 55);
        assertEquals(RED, pixel(21, 16));
        assertEquals(0, pixel(11, 11));
        assertEquals(RED, w.lm.combined_pixels[21 + 16 * w.lm.width]);
    }

    @Test
    public void selectionMovedBackToItsPlaceLeavesNoTrace() throws Exception {
        drag(lascaux.SELECT, 0, 10, 10, 20, 20);
        // Moving away and back to (50, 50) nets no offset; a new selection then replaces the old
        // one, and a further small move must keep its count of selected pixels.
        drag(lascaux.MOVE, 0, 50, 50, 70, 60, 50, 50);
        drag(lascaux.SELECT, 0, 30, 30, 40, 40);
        int selected = selectedCount();
        drag(lascaux.MOVE, 0, 50, 50, 52, 50);
        assertEquals(selected, selectedCount());
    }

    @Test
    public void subtractingWithNothingSelectedLeavesNoTrace() throws Exception {
        drag(lascaux.SELECT, InputEvent.CTRL_MASK, 30, 30, 40, 40);
        assertEquals(null, w.lm.select_man.selectionRectangle);
        drag(lascaux.SELECT, 0, 10, 10, 20, 20);
        int selected = selectedCount();
        drag(lascaux.MOVE, 0, 50, 50, 52, 50);
        assertEquals(selected, selectedCount());
    }

    @Test
    public void blurKeepsThePictureOutsideTheSelection() throws Exception {
        drag(lascaux.RECT_FILL, 0, 0, 0, 40, 40);
        drag(lascaux.SELECT, 0, 10, 10, 20, 20);
        EventQueue.invokeAndWait(() -> w.brush_mix.setSelection(11));
        // a stroke merges within its rectangle, a fill of the empty canvas over the whole layer
        drag(lascaux.FREEHAND, 0, 0, 15, 30, 15);
        assertEquals(RED, pixel(5, 15));
        drag(lascaux.FLOOD_FILL, 0, 100, 100);
        assertEquals(RED, pixel(5, 5));
    }

    @Test
    public void layerDraggedUnderTheCurrentOneKeepsDrawingOnIt() throws Exception {
        clickNow(w.lm.edit_add);
        clickNow(w.lm.edit_add);
        EventQueue.invokeAndWait(() -> {
            // layers[1] is made current before the item of layers[2] is dragged with index 2; the
            // rectangle must still land on current_layer, which pixel reads.
            w.lm.selectLayer(w.lm.layers[1]);
            w.lm.itemDragged(new cello.lui.DragEvent(w.lm.layers[2].item, 2));
        });
        drag(lascaux.RECT_FILL, 0, 10, 10, 20, 20);
        assertEquals(RED, pixel(15, 15));
    }

    int selectedCount() {
        int count = 0;
        for (byte b : w.lm.select_man.selectionPixels) if (b != 0) count++;
        return count;
    }

    @Test
    public void undoThenRedoRestoresBothStates() throws Exception {
        int[] before = w.lm.combined_pixels.clone();
        drag(lascaux.FREEHAND, 0, 5, 5, 60, 40);
        int[] after = w.lm.combined_pixels.clone();
        int[] layer = w.lm.current_layer.pl.pixels.clone();
        clickNow(w.undo_button);
        assertArrayEquals(before, w.lm.combined_pixels);
        assertEquals(0, pixel(30, 22));
        assertEquals(0, w.ani_man.ani_position);
        clickNow(w.redo_button);
        assertArrayEquals(after, w.lm.combined_pixels);
        assertEquals(1, w.ani_man.ani_position);
        assertArrayEquals(layer, w.lm.current_layer.pl.pixels);
    }

    @Test
    public void sideColumnKeepsItsPartsWithManyUndoRowsAndTheWebTab() throws Exception {
        // Fifteen one-point taps add undo rows; the size checks run on the event thread, after a
        // layer is added and the web tab is opened.
        for (int i = 0; i < 15; i++) drag(lascaux.FREEHAND, 0, 10 + i * 5, 10);
        clickNow(w.lm.edit_add);
        clickNow(w.cm.web_tab);
        EventQueue.invokeAndWait(() -> {
            assertEquals(w.cm.palette216.getPreferredSize().height, w.cm.palette216.getHeight());
            assertEquals(w.lm.edit_mix_type.getPreferredSize().height, w.lm.edit_mix_type.getHeight());
            assertTrue(w.layerList.getParent().getHeight() >= 2 * w.layerList.getComponent(0).getHeight());
        });
    }

    @Test
    public void mergeDownKeepsThePicture() throws Exception {
        drag(lascaux.RECT_FILL, 0, 0, 0, 40, 40);
        clickNow(w.lm.edit_add);
        EventQueue.invokeAndWait(() -> w.cm.setColor(0xff0000ff));
        // A filled oval in a second colour on the new top layer overlaps the red square; merging
        // down must keep combined_pixels exactly.
        drag(lascaux.OVAL_FILL, 0, 20, 20, 60, 50);
        assertEquals(2, w.lm.layer_count);
        int[] picture = w.lm.combined_pixels.clone();
        clickNow(w.lm.edit_mergedown);
        assertEquals(1, w.lm.layer_count);
        assertArrayEquals(picture, w.lm.combined_pixels);
    }
}
