/*
 * Checks, without a window, that merging a normal top layer into the one below leaves the
 * composite unchanged pixel for pixel. The four pixels pair opaque, half-transparent and fully
 * transparent values.
 */
package cello.lascaux;

import static org.junit.Assert.assertArrayEquals;

import cello.lui.lButton;
import cello.lui.lLabel;
import cello.lui.lList;
import cello.lui.tools.HoverListener;
import cello.lui.tools.LanguageHandler;

import java.awt.Canvas;
import java.awt.Container;
import org.junit.Test;

public class MergeDownTest {

    @Test
    public void mergeDownOfNormalLayerKeepsComposite() {
        Canvas comp = new Canvas();
        LanguageHandler lang = new LanguageHandler("/cello/lascaux/strings.properties");
        // UndoManager revalidates the undo list's grandparent when it adds a row.
        lList undoList = new lList();
        Container outer = new Container(), inner = new Container();
        outer.add(inner);
        inner.add(undoList);
        UndoManager undo = new UndoManager(lang, null, comp, undoList);
        undo.setButtons(new lButton("u"), new lButton("r"));
        // A 4 x 1 picture with two layers on a white background.
        LayerManager lm = new LayerManager(comp, lang, new HoverListener(new lLabel("")), null, undo,
                                           new lList(), 0xffffff, 4, 1, 2);
        // bottom: opaque, half, transparent, half; top: half, transparent, half, opaque
        int[] bottom = lm.layers[0].pl.pixels, top = lm.layers[1].pl.pixels;
        bottom[0] = 0xff2060a0; top[0] = 0x80c04010;
        bottom[1] = 0x8030c050; top[1] = 0;
        bottom[2] = 0;          top[2] = 0x80108040;
        bottom[3] = 0x80a02070; top[3] = 0xff5090e0;
        // newPixels recomposites after the direct writes, so before holds the expected picture.
        lm.newPixels();
        int[] before = lm.combined_pixels.clone();

        // doMergeLayer runs with the top layer current.
        lm.selectLayer(lm.layers[1]);
        lm.doMergeLayer();
        assertArrayEquals(before, lm.combined_pixels);
    }
}
