/*
 * Saves and opens files through real lascaux windows built on the event thread and compares the
 * loaded layers, composite and status with what was saved. A saved .lsd opened by path in a second
 * window must match it layer for layer. A PNG opened with open replaces the document with one
 * layer of the PNG's size. A truncated .lsd must leave the current picture in place and name the
 * file in the status.
 */
package cello.lascaux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Saving and opening documents and images from the window (needs a display). */
public class OpenSaveWindowTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    lascaux w, w2;

    /**
     * The constructor runs on the event thread; the one-element array carries the window out of
     * the lambda, and invokeAndWait returns only after it is set.
     */
    lascaux window(String file) throws Exception {
        lascaux[] made = new lascaux[1];
        EventQueue.invokeAndWait(() -> made[0] = new lascaux(file));
        return made[0];
    }

    @After
    public void close() throws Exception {
        // Either window may still be null if a test stopped before making it.
        EventQueue.invokeAndWait(() -> {
            if (w != null) w.dispose();
            if (w2 != null) w2.dispose();
        });
    }

    @Test
    public void savedDocumentOpensInASecondWindow() throws Exception {
        w = window(null);
        File f = new File(dir.getRoot(), "two layers.lsd");
        EventQueue.invokeAndWait(() -> {
            LayerManager lm = w.lm;
            lm.doAddLayer();
            for (int i = 0; i < lm.length; i++) {
                // Layer 0 gets an opaque value that changes from pixel to pixel; layer 1 gets a
                // half-alpha value on every third pixel and is transparent elsewhere.
                lm.layers[0].pl.pixels[i] = 0xff000000 | i * 37;
                lm.layers[1].pl.pixels[i] = (i % 3 == 0) ? 0x80ff8000 : 0;
            }
            // A non-ASCII layer name and a file name with a space must both survive.
            lm.layers[1].layerName = "Über";
            lm.layers[1].setOpacity(120);
            lm.layers[1].setMixType(PixelLayer.MIX_SCREEN);
            lm.layers[0].setVisible(false);
            lm.layers[0].setOpacity(77);
            w.save(f);
        });
        w2 = window(f.getPath());
        LayerManager a = w.lm, b = w2.lm;
        assertEquals(2, b.layer_count);
        for (int i = 0; i < 2; i++) {
            assertEquals(a.layers[i].layerName, b.layers[i].layerName);
            assertEquals(a.layers[i].visible, b.layers[i].visible);
            assertEquals(a.layers[i].pl.visible, b.layers[i].pl.visible);
            assertEquals(a.layers[i].pl.opacity, b.layers[i].pl.opacity);
            assertEquals(a.layers[i].pl.mix_type, b.layers[i].pl.mix_type);
            assertArrayEquals(a.layers[i].pl.pixels, b.layers[i].pl.pixels);
        }
        assertArrayEquals(a.combined_pixels, b.combined_pixels);
        assertEquals(f.getPath(), b.load_image);
        // After opening, the opacity control shows 77, layer 0's opacity.
        assertEquals(77, b.edit_opacity.getValue());
    }

    @Test
    public void pngOpensAsOneLayerOfItsSize() throws Exception {
        // Alpha x * 36 runs from 0 to 216 across the 7 columns, so the PNG has real transparency.
        BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 7; x++) img.setRGB(x, y, (x * 36) << 24 | (y * 60) << 8 | x * 30);
        File f = dir.newFile("small.png");
        ImageIO.write(img, "png", f);
        w = window(null);
        EventQueue.invokeAndWait(() -> w.open(f));
        assertEquals(7, w.lm.width);
        assertEquals(5, w.lm.height);
        assertEquals(1, w.lm.layer_count);
        assertArrayEquals(img.getRGB(0, 0, 7, 5, null, 0, 7), w.lm.layers[0].pl.pixels);
        assertEquals(7, w.lm.select_man.width);
        // Opening leaves a single undo row.
        assertEquals(1, w.undoList.getComponentCount());
    }

    @Test
    public void damagedFileKeepsThePictureAndSaysSo() throws Exception {
        w = window(null);
        File good = new File(dir.getRoot(), "good.lsd");
        EventQueue.invokeAndWait(() -> {
            w.lm.layers[0].pl.pixels[5] = 0xff123456;
            w.lm.newPixels();
            w.save(good);
        });
        byte[] data = Files.readAllBytes(good.toPath());
        File cut = new File(dir.getRoot(), "cut.lsd");
        // Drops the last 20 bytes, so the document ends early.
        Files.write(cut.toPath(), java.util.Arrays.copyOf(data, data.length - 20));
        int[] picture = w.lm.combined_pixels.clone();
        EventQueue.invokeAndWait(() -> w.open(cut));
        assertArrayEquals(picture, w.lm.combined_pixels);
        assertEquals(0xff123456, w.lm.layers[0].pl.pixels[5]);
        // The status names the file but does not start with the usual opened message.
        assertTrue(w.status.getText().contains("cut.lsd"));
        assertFalse(w.status.getText().startsWith(w.lang.get("general.opened")));
    }
}
