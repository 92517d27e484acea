/*
 * Builds a LayerManager without a window, with its undo list nested two containers deep. It checks
 * that clicking a layer's visibility box hides the layer as one undo step that undoTo reverses. It
 * also checks that LanguageHandler fills a placeholder and falls back to the key.
 */
package cello.lascaux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cello.lui.lButton;
import cello.lui.lList;
import cello.lui.tools.LanguageHandler;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import org.junit.Test;

public class LayerHandlerTest {

    LanguageHandler lang = new LanguageHandler("/cello/lascaux/strings.properties");

    /**
     * Sizes the item so its insets are settled, then hits the box's centre: 2 pixels past the left
     * inset plus half of BOX across, and the middle of the inner height down. With zero insets
     * that is (2 + BOX / 2, 20).
     */
    static void clickBox(LayerHandler lh) {
        LayerHandler.LayerListItem item = lh.item;
        item.setSize(200, 40);
        Insets in = item.getInsets();
        int x = in.left + 2 + LayerHandler.BOX / 2;
        int y = in.top + (40 - in.top - in.bottom) / 2;
        item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                x, y, 1, false, MouseEvent.BUTTON1));
        item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void boxClickHidesLayerAsOneUndoStepAndUndoShowsIt() {
        Canvas c = new Canvas();
        lList undoList = new lList();
        Container outer = new Container(), inner = new Container();
        outer.add(inner);
        inner.add(undoList);
        UndoManager undo = new UndoManager(lang, null, c, undoList);
        undo.setButtons(new lButton("u"), new lButton("r"));
        // A 4 x 3 picture with two layers on a 0xffffff background; with rows 4 wide, index 5 is
        // (1, 1).
        LayerManager lm = new LayerManager(c, lang, null, null, undo, new lList(), 0xffffff, 4, 3, 2);
        LayerHandler top = lm.layers[1];
        AdvancedColor.clearBuffer(top.pl.pixels, 0xffff0000);
        lm.newPixels();
        assertEquals(0xffff0000, lm.combined_pixels[5]);

        clickBox(top);
        assertEquals(1, undo.undo_position);
        assertFalse(top.visible);
        assertFalse(top.pl.visible);
        // Hidden, the top layer drops out and the composite shows the background with full alpha.
        assertEquals(0xffffffff, lm.combined_pixels[5]);
        // The list does not take the click on the box as a selection.
        assertEquals(lm.layers[0], lm.current_layer);

        // Three steps back at once go through the progress popup, which shows nothing headless.
        clickBox(top);
        clickBox(top);
        // The three clicks hide, show and hide again; undoTo(0) takes all three back and the red
        // layer shows.
        undo.undoTo(0);
        assertEquals(0, undo.undo_position);
        assertTrue(top.visible);
        assertEquals(0xffff0000, lm.combined_pixels[5]);
    }

    @Test
    public void editorTitleFillsPlaceholderAndMissingKeyFallsBack() {
        Hashtable t = new Hashtable();
        t.put("layer", "Layer 2");
        assertEquals("Edit layer: Layer 2", lang.get("boxes.edit_layer", t));
        assertEquals("no.such.key", lang.get("no.such.key"));
    }
}
