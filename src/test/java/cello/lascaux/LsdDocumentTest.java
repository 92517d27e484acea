/*
 * Saves a LayerManager with LsdEncoder into memory and loads it with LsdDecoder into a second
 * manager of another size and layer count. It checks that size, background, layer settings, pixels
 * and composite carry over, and that damaged bytes raise IOException. manager builds a manager
 * with no window, and twoLayers fills one with distinct values for each layer.
 */
package cello.lascaux;

import static org.junit.Assert.*;

import cello.lui.lLabel;
import cello.lui.lList;
import cello.lui.lPanel;
import cello.lui.tools.HoverListener;
import cello.lui.tools.LanguageHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class LsdDocumentTest {

    static LayerManager manager(int background, int w, int h, int layers) {
        lPanel comp = new lPanel();
        LanguageHandler lang = new LanguageHandler("/cello/lascaux/strings.properties");
        HoverListener hover = new HoverListener(new lLabel(""));
        UndoManager undo = new UndoManager(lang, null, comp, new lList());
        return new LayerManager(comp, lang, hover, null, undo, new lList(), background, w, h, layers);
    }

    /** 7x5 on a blue background: a part-transparent multiply layer under a hidden screen layer. */
    static LayerManager twoLayers() {
        LayerManager lm = manager(0x336699, 7, 5, 2);
        for (int i = 0; i < 35; i++) {
            // Layer 0's alpha steps by 7 per pixel, so it is partly transparent (i = 2 gives
            // 0x0e0a0602); layer 1 is opaque.
            lm.layers[0].pl.pixels[i] = (i * 7 & 0xff) << 24 | i * 0x050301;
            lm.layers[1].pl.pixels[i] = 0xff000000 | i * 0x010203;
        }
        lm.layers[0].layerName = "Ground";
        lm.layers[0].setOpacity(200);
        lm.layers[0].setMixType(PixelLayer.MIX_MULTIPLY);
        // A non-ASCII name, so it goes through the UTF-8 encoding.
        lm.layers[1].layerName = "Ink \u00e9";
        lm.layers[1].setOpacity(90);
        lm.layers[1].setMixType(PixelLayer.MIX_SCREEN);
        lm.layers[1].setVisible(false);
        return lm;
    }

    static byte[] encode(LayerManager lm) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new LsdEncoder(lm, 9).encode(out, "UTF-8");
        return out.toByteArray();
    }

    static void decode(LayerManager lm, byte[] doc) throws IOException {
        new LsdDecoder(lm).decode(new ByteArrayInputStream(doc));
    }

    @Test
    public void layersSurviveSavingAndLoading() throws IOException {
        LayerManager lm = twoLayers();
        // The target is 3 x 2, white and single-layered, so decoding must resize it and rebuild
        // its layer list.
        LayerManager lm2 = manager(0xffffff, 3, 2, 1);
        byte[] doc = encode(lm);
        // encode returns the number of bytes it wrote.
        assertEquals(doc.length, new LsdEncoder(lm, 9).encode(new ByteArrayOutputStream(), "UTF-8"));
        decode(lm2, doc);

        assertEquals(7, lm2.width);
        assertEquals(5, lm2.height);
        // The background, set as 0x336699, comes back with full alpha.
        assertEquals(0xff336699, lm2.background);
        assertEquals(2, lm2.layer_count);
        for (int i = 0; i < 2; i++) {
            LayerHandler a = lm.layers[i], b = lm2.layers[i];
            assertEquals(a.layerName, b.layerName);
            assertEquals(a.visible, b.visible);
            assertEquals(a.pl.visible, b.pl.visible);
            assertEquals(a.pl.opacity, b.pl.opacity);
            assertEquals(a.pl.mix_type, b.pl.mix_type);
            assertArrayEquals(a.pl.pixels, b.pl.pixels);
        }
        // the hidden layer stays out of the composite
        assertArrayEquals(lm.combined_pixels, lm2.combined_pixels);
    }

    @Test
    public void damagedDocumentsAreRejected() throws IOException {
        byte[] doc = encode(twoLayers());
        byte[] badSignature = doc.clone();
        // Flips one bit in the leading signature, then cuts the document in half; both must fail.
        badSignature[3] ^= 1;
        assertThrows(IOException.class, () -> decode(manager(0, 1, 1, 1), badSignature));
        assertThrows(IOException.class, () -> decode(manager(0, 1, 1, 1), Arrays.copyOf(doc, doc.length / 2)));
    }
}
