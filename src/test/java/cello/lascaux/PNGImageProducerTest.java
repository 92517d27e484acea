/*
 * Feeds PNG bytes to PNGImageProducer through Toolkit.createImage and a PixelGrabber, then
 * compares the ARGB pixels it delivers with getRGB of the source image. ImageIO writes most test
 * files, covering RGB, RGBA, palette with alpha, grey, grey with alpha, 16-bit, packed 1- and
 * 4-bit and Adam7-interlaced images. filteredRgbaPng builds one file by hand to cover every row
 * filter and image data split over many chunks. Damaged streams must make the grab fail, which
 * decode turns into null.
 */
package cello.lascaux;

import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;

public class PNGImageProducerTest {

    /**
     * 23 is not a multiple of 8, so packed rows end mid-byte and the Adam7 passes have ragged
     * edges.
     */
    static final int W = 23, H = 17;

    /** The ARGB pixels the producer hands out, or null when the image ends with an error. */
    static int[] decode(byte[] png) throws Exception {
        PNGImageProducer producer = new PNGImageProducer(new ByteArrayInputStream(png));
        // Width and height of -1 grab the whole image, and true asks for ARGB ints in the default
        // model.
        PixelGrabber pg = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(producer), 0, 0, -1, -1, true);
        // Waits up to 10 seconds; grabPixels returns false when the producer reports an error.
        return pg.grabPixels(10000) ? (int[]) pg.getPixels() : null;
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, "png", out));
        return out.toByteArray();
    }

    /** Varied rows, so the writer picks different row filters. */
    static int sample(int x, int y, int shift) {
        // Java groups this as ((x * 37 + y * 91) ^ ((x * y) << shift)) & 0xff; for x = 1, y = 2,
        // shift = 1 that is 219 ^ 4 = 223.
        return (x * 37 + y * 91 ^ x * y << shift) & 0xff;
    }

    static BufferedImage pattern(int type) {
        BufferedImage img = new BufferedImage(W, H, type);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Alpha cycles 0, 128, 255 by column; TYPE_INT_RGB drops it, so that image is
                // opaque.
                int alpha = (x % 3 == 0) ? 0 : (x % 3 == 1) ? 128 : 255;
                img.setRGB(x, y, alpha << 24 | sample(x, y, 0) << 16 | sample(x, y, 1) << 8 | sample(x, y, 2));
            }
        return img;
    }

    @Test
    public void rgbRgbaAndPaletteDecodeToTheSamePixels() throws Exception {
        byte[] r = new byte[256], g = new byte[256], b = new byte[256], a = new byte[256];
        for (int i = 0; i < 256; i++) {
            // A full 256-entry palette whose alpha rises by 4 per index below 64 (index 16 has
            // alpha 64) and is opaque from 64 on.
            r[i] = (byte) i; g[i] = (byte) (i * 7); b[i] = (byte) (255 - i); a[i] = (byte) (i < 64 ? i * 4 : 255);
        }
        BufferedImage indexed = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 256, r, g, b, a));
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) indexed.getRaster().setSample(x, y, 0, sample(x, y, 1));

        for (BufferedImage img : new BufferedImage[] {
                pattern(BufferedImage.TYPE_INT_RGB), pattern(BufferedImage.TYPE_INT_ARGB), indexed }) {
            assertArrayEquals(img.getRGB(0, 0, W, H, null, 0, W), decode(png(img)));
        }
    }

    /**
     * Writes one PNG chunk: length, type, data, then a CRC-32 over type and data.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * An RGBA PNG whose row y uses filter y % 5 (the JDK writer filters only palette images), its
     * data split over 64-byte IDAT chunks, with a chunk to skip before and after them.
     */
    static byte[] filteredRgbaPng(int[] argb) throws IOException {
        // n is the number of bytes in an RGBA row; prev starts all zero, which PNG takes as the
        // row above the first.
        int n = W * 4;
        byte[] prev = new byte[n], cur = new byte[n];
        ByteArrayOutputStream zdata = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(zdata);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int p = argb[y * W + x];
                // The ARGB int is split into bytes in PNG's R, G, B, A order.
                cur[x * 4] = (byte) (p >> 16); cur[x * 4 + 1] = (byte) (p >> 8);
                cur[x * 4 + 2] = (byte) p; cur[x * 4 + 3] = (byte) (p >>> 24);
            }
            // Filter types 0 to 4 are None, Sub, Up, Average and Paeth, so rows 0, 5, 10 and 15
            // are unfiltered.
            int f = y % 5;
            z.write(f);
            for (int i = 0; i < n; i++) {
                // a is the same channel one pixel to the left, b the byte above, c the byte
                // above-left; off the left edge a and c count as 0.
                int a = i >= 4 ? cur[i - 4] & 0xff : 0, b = prev[i] & 0xff, c = i >= 4 ? prev[i - 4] & 0xff : 0;
                int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
                // Paeth predicts p = a + b - c and picks whichever of a, b, c lies closest to it,
                // with ties going to a and then b; pa, pb and pc are those distances.
                int pred = f == 0 ? 0 : f == 1 ? a : f == 2 ? b : f == 3 ? (a + b) >> 1
                         : (pa <= pb && pa <= pc) ? a : pb <= pc ? b : c;
                // write keeps the low 8 bits, so the difference wraps modulo 256 as the filters
                // define.
                z.write(cur[i] - pred);
            }
            // The swap makes this row the one above for the next; cur is fully rewritten, so its
            // old contents never leak.
            byte[] t = prev; prev = cur; cur = t;
        }
        // finish completes the zlib stream before its bytes are taken.
        z.finish();
        byte[] data = zdata.toByteArray();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(PNGImageProducer.SIGNATURE);
        // Width and height are 4-byte big-endian values whose low byte alone suffices since both
        // are below 128; then depth 8, colour type 6, and compression, filter and interlace 0.
        chunk(out, "IHDR", new byte[] {0, 0, 0, W, 0, 0, 0, H, 8, 6, 0, 0, 0});
        chunk(out, "tEXt", "Title\0before".getBytes("US-ASCII"));
        // 64-byte slices, the last one shorter; the producer must join the IDAT data back into one
        // stream.
        for (int i = 0; i < data.length; i += 64)
            chunk(out, "IDAT", Arrays.copyOfRange(data, i, Math.min(data.length, i + 64)));
        chunk(out, "tEXt", "Title\0after".getBytes("US-ASCII"));
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    @Test
    public void everyRowFilterOverSplitDataChunks() throws Exception {
        int[] argb = pattern(BufferedImage.TYPE_INT_ARGB).getRGB(0, 0, W, H, null, 0, W);
        assertArrayEquals(argb, decode(filteredRgbaPng(argb)));
    }

    @Test
    public void greyAndGreyAlphaDecodeToGreyPixels() throws Exception {
        ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        BufferedImage greyAlpha = new BufferedImage(cm, cm.createCompatibleWritableRaster(W, H), false, null);
        BufferedImage grey = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
        int[] expectGrey = new int[W * H], expectGreyAlpha = new int[W * H];
        WritableRaster ga = greyAlpha.getRaster();
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int v = sample(x, y, 1), alpha = sample(x, y, 2);
                grey.getRaster().setSample(x, y, 0, v);
                ga.setSample(x, y, 0, v);
                ga.setSample(x, y, 1, alpha);
                // Grey v is repeated into red, green and blue: v = 0x40 gives 0xff404040.
                expectGrey[y * W + x] = 0xff000000 | v * 0x010101;
                expectGreyAlpha[y * W + x] = alpha << 24 | v * 0x010101;
            }
        assertArrayEquals(expectGrey, decode(png(grey)));
        assertArrayEquals(expectGreyAlpha, decode(png(greyAlpha)));
    }

    @Test
    public void unreadableFilesEndWithImageError() throws Exception {
        byte[] good = png(pattern(BufferedImage.TYPE_INT_ARGB));
        assertNotNull(decode(good));

        byte[] badSignature = good.clone();
        // Breaking the second signature byte must make the grab fail.
        badSignature[1] = 'X';
        assertNull(decode(badSignature));
        // cut inside the image data
        assertNull(decode(Arrays.copyOf(good, good.length / 2)));
    }

    /** The image as a PNG, Adam7 interlaced if asked; checks the header's depth, type and interlace. */
    static byte[] png(BufferedImage img, boolean interlaced, int depth, int colorType) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        byte[] png = out.toByteArray();
        // After the 8-byte signature, IHDR's length and type and its width and height come bytes
        // 24 to 28: bit depth, colour type, compression, filter and interlace.
        assertArrayEquals(new byte[] {(byte) depth, (byte) colorType, 0, 0, (byte) (interlaced ? 1 : 0)},
                Arrays.copyOfRange(png, 24, 29));
        return png;
    }

    @Test
    public void sixteenBitPackedAndInterlacedImages() throws Exception {
        int[] expectRgb = new int[W * H], expectGrey = new int[W * H];
        ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        WritableRaster rgb = cm.createCompatibleWritableRaster(W, H);
        BufferedImage grey = new BufferedImage(W, H, BufferedImage.TYPE_USHORT_GRAY);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // 16-bit samples carry sample(x, y, c) in the high byte and sample(y, x, c) in the
                // low byte; the expected pixels keep only the high byte, so 0xab12 must read as
                // 0xab.
                for (int c = 0; c < 3; c++) rgb.setSample(x, y, c, sample(x, y, c) << 8 | sample(y, x, c));
                grey.getRaster().setSample(x, y, 0, sample(x, y, 1) << 8 | sample(y, x, 2));
                expectRgb[y * W + x] = 0xff000000 | sample(x, y, 0) << 16 | sample(x, y, 1) << 8 | sample(x, y, 2);
                expectGrey[y * W + x] = 0xff000000 | sample(x, y, 1) * 0x010101;
            }
        assertArrayEquals(expectRgb, decode(png(new BufferedImage(cm, rgb, false, null), false, 16, 2)));
        assertArrayEquals(expectGrey, decode(png(grey, false, 16, 0)));

        byte[] r = new byte[16], g = new byte[16], b = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) (i * 16); g[i] = (byte) (255 - i * 5); b[i] = (byte) (i * i);
        }
        // Sixteen palette entries at 4 bits, two pixels per byte, written as colour type 3.
        BufferedImage nibbles = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, r, g, b));
        // The default binary image, written as 1-bit grey.
        BufferedImage bits = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                nibbles.getRaster().setSample(x, y, 0, sample(x, y, 1) & 15);
                bits.getRaster().setSample(x, y, 0, sample(x, y, 2) & 1);
            }
        assertArrayEquals(nibbles.getRGB(0, 0, W, H, null, 0, W), decode(png(nibbles, false, 4, 3)));
        assertArrayEquals(bits.getRGB(0, 0, W, H, null, 0, W), decode(png(bits, false, 1, 0)));

        BufferedImage argb = pattern(BufferedImage.TYPE_INT_ARGB);
        // The same ARGB pattern, now Adam7-interlaced.
        assertArrayEquals(argb.getRGB(0, 0, W, H, null, 0, W), decode(png(argb, true, 8, 6)));
        // 3x3: the second and third passes are empty
        BufferedImage small = argb.getSubimage(5, 5, 3, 3);
        assertArrayEquals(small.getRGB(0, 0, 3, 3, null, 0, 3), decode(png(small, true, 8, 6)));
    }
}
