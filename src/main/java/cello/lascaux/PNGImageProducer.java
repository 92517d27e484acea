/*
 * An AWT ImageProducer over PNG bytes. The first addConsumer decodes the whole stream into an ARGB
 * int array. Each consumer then gets the size, the default colour model, all pixels in one
 * setPixels call and imageComplete, and is removed again. decode walks the chunks: it reads IHDR,
 * PLTE and tRNS, skips other chunks, and passes IDAT to readImageData. readImageData joins the
 * IDAT chunks through IDATEnumeration, inflates them and unfilters each row. The two share the
 * chunk header fields and underlyingStream's position.
 */
package cello.lascaux;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

/**
 * Decodes a PNG (greyscale at bit depth 1, 2, 4, 8 or 16, palette with tRNS at 1, 2, 4 or 8,
 * grey+alpha, RGB and RGBA at 8 or 16; 16-bit samples keep their high byte; plain or Adam7
 * interlaced) and hands its pixels as default-model ARGB to the consumers. The stream is decoded
 * once, when the first consumer is added; a file it cannot read ends with IMAGEERROR.
 */
class PNGImageProducer implements ImageProducer {

    /**
     * The eight bytes that every PNG file begins with.
     */
    static final byte[] SIGNATURE = {(byte)137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Chunk types as their four ASCII letters read as one big-endian int, matching what readInt
     * returns.
     */
    static final int CHUNK_IHDR = 0x49484452;
    static final int CHUNK_PLTE = 0x504c5445;
    static final int CHUNK_TRNS = 0x74524e53;
    static final int CHUNK_IDAT = 0x49444154;
    static final int CHUNK_IEND = 0x49454e44;

    /**
     * Start and step, across and down, of the whole image and of the seven Adam7 passes.
     */
    static final int[][] PASSES = {{0, 0, 1, 1}, {0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8},
                                   {2, 0, 4, 4}, {0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}};

    InputStream underlyingStream;
    /**
     * Length and type of the chunk whose header was read last.
     */
    int chunkLength;
    int chunkType;
    /**
     * Cleared by IDATEnumeration when it has already read the header of the chunk after the image
     * data.
     */
    boolean needChunkInfo = true;

    /**
     * A consumer is held here only while addConsumer delivers to it.
     */
    Vector consumers = new Vector();
    /**
     * Eight bits each of alpha, red, green and blue, matching how readImageData packs pixels.
     */
    ColorModel model = ColorModel.getRGBdefault();

    boolean decoded = false;
    boolean failed = false;
    int width, height;
    int bitDepth, colorType, interlace;
    int[] palette;
    int[] pixels;

    PNGImageProducer(InputStream in) {
        underlyingStream = in;
    }

    public synchronized void addConsumer(ImageConsumer ic) {
        if (consumers.contains(ic)) return;
        consumers.addElement(ic);
        // Decoding happens once; later consumers receive the same pixels. Because the method is
        // synchronized, two threads cannot both decode.
        if (!decoded) decode();

        if (failed) {
            ic.imageComplete(ImageConsumer.IMAGEERROR);
        } else {
            ic.setDimensions(width, height);
            ic.setColorModel(model);
            ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                        | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
            ic.setPixels(0, 0, width, height, model, pixels, 0, width);
            ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
        }
        // Removed right after delivery, so isConsumer is true only during that delivery.
        removeConsumer(ic);
    }

    public synchronized boolean isConsumer(ImageConsumer ic) {
        return consumers.contains(ic);
    }

    public synchronized void removeConsumer(ImageConsumer ic) {
        consumers.removeElement(ic);
    }

    public void startProduction(ImageConsumer ic) {
        // The whole image is sent at once, so starting production is the same as adding the
        // consumer.
        addConsumer(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        // The pixels are always sent top-down, left to right, in complete scanlines.
    }

    /**
     * Reads the whole stream into pixels, or sets failed.
     */
    void decode() {
        // Set before reading, so a decode that fails is not tried again on the stream it has
        // closed.
        decoded = true;
        // DataInputStream does not buffer, so din's reads and the direct reads of underlyingStream
        // by MeteredInputStream and IDATEnumeration stay in step.
        DataInputStream din = new DataInputStream(underlyingStream);
        try {
            byte[] sig = new byte[8];
            din.readFully(sig);
            // Compares from the last byte back to the first; any mismatch stops the decode.
            for (int i = 8; --i >= 0; ) {
                if (sig[i] != SIGNATURE[i]) throw new IOException("Not a PNG file");
            }

            needChunkInfo = true;
            while (true) {
                if (needChunkInfo) {
                    chunkLength = din.readInt();
                    chunkType = din.readInt();
                }
                // Reset each round, so a header is skipped only once, right after readImageData
                // has already consumed it.
                needChunkInfo = true;

                if (chunkType == CHUNK_IEND) break;
                if (chunkType == CHUNK_IDAT) {
                    // Reads through the last IDAT chunk and the header of the chunk after it.
                    readImageData();
                    continue;
                }

                if (chunkType == CHUNK_IHDR || chunkType == CHUNK_PLTE || chunkType == CHUNK_TRNS) {
                    // A chunk length with its top bit set reads as negative. The array allocation
                    // then throws, and the catch below marks the decode failed.
                    byte[] data = new byte[chunkLength];
                    din.readFully(data);
                    if (chunkType == CHUNK_IHDR) readHeader(data);
                    else if (chunkType == CHUNK_PLTE) readPalette(data);
                    else readTransparency(data);
                } else {
                    // An unknown chunk's data is read and dropped; its CRC is read below like any
                    // other chunk's.
                    new MeteredInputStream(underlyingStream, chunkLength).skipRemaining();
                }
                din.readInt(); // CRC, not verified
            }
            // A stream that reaches IEND without image data fails.
            if (pixels == null) throw new IOException("No image data");
        } catch (IOException | RuntimeException e) {
            failed = true;
        } finally {
            try {
                underlyingStream.close();
            } catch (IOException e) { }
        }
    }

    void readHeader(byte[] d) throws IOException {
        // A width or height with its top bit set becomes negative, and readImageData then rejects
        // it.
        width = (d[0] & 0xff) << 24 | (d[1] & 0xff) << 16 | (d[2] & 0xff) << 8 | d[3] & 0xff;
        height = (d[4] & 0xff) << 24 | (d[5] & 0xff) << 16 | (d[6] & 0xff) << 8 | d[7] & 0xff;
        bitDepth = d[8] & 0xff;
        colorType = d[9] & 0xff;
        interlace = d[12] & 0xff;
        // Every combination outside the supported list in the class comment is rejected here, so
        // sample and the colour switch never meet one.
        if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8 && bitDepth != 16
            || bitDepth < 8 && colorType != 0 && colorType != 3 || bitDepth == 16 && colorType == 3
            || interlace > 1 || colorType == 1 || colorType == 5 || colorType > 6)
            throw new IOException("Unsupported PNG");
    }

    void readPalette(byte[] d) {
        // The entry count is the length divided by 3, and a trailing partial entry is dropped.
        // Every entry is opaque until tRNS changes it.
        palette = new int[d.length / 3];
        for (int i = 0, j = 0; i < palette.length; i++, j += 3)
            palette[i] = 0xff000000 | (d[j] & 0xff) << 16 | (d[j + 1] & 0xff) << 8 | d[j + 2] & 0xff;
    }

    /**
     * Alpha of the first palette entries; other colour types keep their pixels opaque.
     */
    void readTransparency(byte[] d) {
        // tRNS read before PLTE has no palette to change and is ignored.
        if (colorType != 3 || palette == null) return;
        for (int i = Math.min(d.length, palette.length); --i >= 0; )
            palette[i] = (d[i] & 0xff) << 24 | (palette[i] & 0xffffff);
    }

    void readImageData() throws IOException {
        if (width <= 0 || height <= 0) throw new IOException("No header");
        // samples per pixel, and bytes per pixel (at least one) for the row filters
        final int spp = colorType == 2 ? 3 : colorType == 4 ? 2 : colorType == 6 ? 4 : 1;
        final int bpp = Math.max(1, spp * bitDepth >> 3);
        // Stretches low-depth grey to 0..255. At 2 bits the factor is 255 / 3 = 85, so sample 3
        // gives 255. At 4 bits it is 17, and at 1 bit 255.
        final int greyScale = bitDepth < 8 ? 255 / ((1 << bitDepth) - 1) : 1;

        // The IDAT chunks' data is chained into one stream, so the inflater reads across chunk
        // boundaries.
        SequenceInputStream idat = new SequenceInputStream(new IDATEnumeration(this));
        DataInputStream data = new DataInputStream(new InflaterInputStream(idat));

        pixels = new int[width * height];
        // Non-interlaced images use only PASSES[0], the whole image; Adam7 images use passes 1 to
        // 7.
        for (int k = interlace == 0 ? 0 : 1; k < (interlace == 0 ? 1 : PASSES.length); k++) {
            final int[] pass = PASSES[k];
            // w and h count the pass's columns and rows, rounding up. Example: width 10 in pass 2
            // (start 4, step 8) gives (10 - 4 + 7) / 8 = 1, column 4 only. Pass 1 gives 2, columns
            // 0 and 8.
            final int w = (width - pass[0] + pass[2] - 1) / pass[2];
            final int h = (height - pass[1] + pass[3] - 1) / pass[3];
            // A pass that holds no pixels in a small image has no rows and no filter bytes in the
            // data.
            if (w <= 0 || h <= 0) continue;
            // Bits are rounded up to whole bytes: 5 pixels of 1-bit grey take (5 + 7) >> 3 = 1
            // byte.
            final int rowBytes = (w * spp * bitDepth + 7) >> 3;
            // New zeroed buffers for each pass, because row length changes between passes and each
            // pass's first row is unfiltered against zeros.
            byte[] prev = new byte[rowBytes];
            byte[] cur = new byte[rowBytes];

            for (int y = 0; y < h; y++) {
                final int filter = data.readUnsignedByte();
                data.readFully(cur);
                unfilter(filter, cur, prev, bpp);

                // p starts at the row's first pixel in this pass and moves by the pass's column
                // step for each pixel.
                int p = (pass[1] + y * pass[3]) * width + pass[0];
                for (int i = 0; i < w * spp; i += spp, p += pass[2]) {
                    switch (colorType) {
                        case 0:
                            // Multiplying by 0x010101 copies the grey value into red, green and
                            // blue.
                            pixels[p] = 0xff000000 | sample(cur, i) * greyScale * 0x010101;
                            break;
                        case 4:
                            pixels[p] = sample(cur, i + 1) << 24 | sample(cur, i) * 0x010101;
                            break;
                        case 2:
                            pixels[p] = 0xff000000 | sample(cur, i) << 16 | sample(cur, i + 1) << 8
                                        | sample(cur, i + 2);
                            break;
                        case 6:
                            pixels[p] = sample(cur, i + 3) << 24 | sample(cur, i) << 16
                                        | sample(cur, i + 1) << 8 | sample(cur, i + 2);
                            break;
                        default:
                            // A palette image without PLTE, or an index past the palette's end,
                            // throws, and the decode fails.
                            pixels[p] = palette[sample(cur, i)];
                    }
                }
                // Swapping makes this unfiltered row the next row's prev without allocating.
                byte[] t = prev;
                prev = cur;
                cur = t;
            }
        }

        // Reading the rest through makes IDATEnumeration read the header after the last IDAT.
        byte[] buff = new byte[512];
        while (idat.read(buff, 0, buff.length) >= 0) { }
    }

    /**
     * Sample i of an unfiltered row: the high byte of a 16-bit sample; samples under 8 bits are
     * packed from the high bits of each byte.
     */
    int sample(byte[] row, int i) {
        // Sixteen-bit samples take two bytes, big-endian, so index i * 2 is the high byte.
        if (bitDepth >= 8) return row[i * (bitDepth >> 3)] & 0xff;
        final int bit = i * bitDepth;
        // Example: at 2 bits, sample 5 starts at bit 10. That is byte 1, shifted right by 8 - 2 -
        // 2 = 4 and masked with 3, giving that byte's bits 5 and 4.
        return (row[bit >> 3] & 0xff) >> (8 - bitDepth - (bit & 7)) & (1 << bitDepth) - 1;
    }

    /**
     * Reverses the row filter in place; prev is the previous row already unfiltered (zeros for
     * the first row).
     */
    static void unfilter(int filter, byte[] cur, byte[] prev, int bpp) throws IOException {
        final int n = cur.length;
        switch (filter) {
            case 0:
                break;
            case 1: // Sub
                // Byte arithmetic wraps modulo 256, as the filters need. Sub adds the byte bpp
                // positions to the left, and the first bpp bytes have no left neighbour.
                for (int i = bpp; i < n; i++) cur[i] += cur[i - bpp];
                break;
            case 2: // Up
                for (int i = 0; i < n; i++) cur[i] += prev[i];
                break;
            case 3: // Average
                for (int i = 0; i < n; i++) {
                    final int a = i >= bpp ? cur[i - bpp] & 0xff : 0;
                    // Average adds the mean of the left and upper bytes, rounded down, with the
                    // left byte taken as 0 in the first pixel.
                    cur[i] += (a + (prev[i] & 0xff)) >> 1;
                }
                break;
            case 4: // Paeth
                for (int i = 0; i < n; i++) {
                    // Paeth predicts with whichever of left a, up b and up-left c is nearest to a
                    // + b - c. pa, pb and pc are those distances written out, and ties prefer a,
                    // then b.
                    final int a = i >= bpp ? cur[i - bpp] & 0xff : 0;
                    final int b = prev[i] & 0xff;
                    final int c = i >= bpp ? prev[i - bpp] & 0xff : 0;
                    final int pa = Math.abs(b - c);
                    final int pb = Math.abs(a - c);
                    final int pc = Math.abs(a + b - 2 * c);
                    cur[i] += (pa <= pb && pa <= pc) ? a : (pb <= pc) ? b : c;
                }
                break;
            default:
                // A filter type above 4 fails the whole decode.
                throw new IOException("Bad filter type");
        }
    }
}
