package cello.lascaux;

import java.awt.Rectangle;

/** This class allows easy drawing in a pixel array.
  * It is primarily useful with images.
  *
  * Methods that may need to be separately subclassed (such as <code>setPixel()</code>) are not final; the others are
  * defined as <code>final</code>. Apart from the <code>legit</code> variants, the methods in this class assume that the
  * pixels are always within the legal range of the raster. This may result in an
  * <code>ArrayIndexOutOfBoundsException</code> if an attempt is made to read or write outside this range.
  *
  * The pixel array and the width and height of this raster array are stored as public fields.
  */
public class RasterEffects {
    public int[] pixels, oldpixels;
    public int width, height;

    /** Create a new RasterEffects object with the given pixels, width and height. */
    public RasterEffects(int[] pixels, int width, int height) {
        setPixels(pixels);
        setSize(width, height);
    }

    /** Switch the two arrays, <code>pixels</code> and <code>oldpixels</code>. */
    public void flip() {
        int[] pixels1 = pixels;

        pixels = oldpixels;
        oldpixels = pixels1;
    }

    /** Set the pixel array to given array. */
    public void setPixels(int[] pixels) {
        this.pixels = pixels;
    }

    /** Get the pixel array being used. */
    public int[] getPixels() {
        return pixels;
    }

    /** Set the width and height. */
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static final int[] dupArray(int[] orig, int[] arr) {
        // Copies min(orig.length, arr.length) entries, and the rest of arr is left as it was.
        int len = crop(orig.length, 0, arr.length);

        System.arraycopy(orig, 0, arr, 0, len);
        return arr;
    }

    public static final int[] dupArray(int[] arr) {
        return dupArray(arr, new int[arr.length]);
    }

    public final int[] copyPixels() {
        return dupArray(pixels);
    }

    /** Fill the whole array with c, doubling the copied block on each pass. */
    public final void clear(int c) {
        int len = pixels.length;
        int l = 1, start = 1;

        // An empty array returns here, before pixels[0] is written.
        if (len <= 0) return;
        len--;
        pixels[0] = c;
        // Each pass copies the already filled prefix, so it doubles in size. For length 10 the
        // copies are 1, 2 and 4, and the final copy fills the last 2.
        while (l < len) {
            System.arraycopy(pixels, 0, pixels, start, l);
            len -= l;
            start += l;
            l <<= 1;
        }
        System.arraycopy(pixels, 0, pixels, start, len);
    }

    public final void clear(int x, int y, int w, int h, int c) {
        if ((w <= 0) || (h <= 0)) return;
        for (int j = h; --j >= 0; ) {
            for (int i = w; --i >= 0; ) {
                setLegitPixel(i + x, j + y, c);
            }
        }
    }

    public final void hline(int x1, int y, int x2, int c) {
        int len, l = 1, start;

        if ((y < 0) || (y >= height)) return;
        if ((x2 <= 0) || (x1 > width)) return;

        if (x1 < 0) x1 = 0;
        if (x2 > width) x2 = width;
        // Fills x1 up to but not including x2, so x1=2 and x2=6 fill columns 2..5.
        len = x2 - x1;
        if (len <= 0) return;
        len--;
        start = x1 + y * width;
        pixels[start] = c;
        // From here x2 is reused as the destination index of the doubling copy.
        x2 = start + 1;
        while (l < len) {
            System.arraycopy(pixels, start, pixels, x2, l);
            len -= l;
            x2 += l;
            l <<= 1;
        }
        System.arraycopy(pixels, start, pixels, x2, len);
    }

    public final boolean legit(int x, int y) {
        return (x >= 0) && (x < width) && (y >= 0) && (y < height);
    }

    /**
     * Not final, so subclasses can redirect bounds-checked writes.
     */
    public void setLegitPixel(int x, int y, int p) {
        if (legit(x, y)) setPixel(x, y, p);
    }

    public final int getLegitPixel(int x, int y) {
        if (legit(x, y)) return getPixel(x, y);
        return 0;
    }

    public final int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public final int getPixel(int[] pix, int x, int y) {
        return pix[y * width + x];
    }

    public final int getPixel(float px, float py) {
        return getPixel(pixels, px, py);
    }

    /** Interpolated pixel at a fractional position. */
    public final int getPixel(int[] pix, float px, float py) {
        int x = (int)px;
        int y = (int)py;
        float fracX = px - x, fracY = py - y;
        int topLeft, topRight, result, bottomRight, xWeight, yWeight, bottomLeft;

        // Exact integer positions skip blending.
        if ((fracX == 0) && (fracY == 0)) {
            return pix[y * width + x];
        }

        xWeight = yWeight = 0;
        // Neighbours that cannot be read stay opaque black and are blended in as such.
        result = bottomRight = topLeft = topRight = bottomLeft = 0xff000000;
        // The horizontal weight is the fraction scaled to 0..255, so 0.5 gives 127.
        xWeight = (fracX != 0)? (int)(fracX * 255): 0;

        if (fracX != 0) {
            try {
                topLeft = pix[y * width + x];
                topRight = pix[y * width + x + 1];
            } catch (Exception e) {}
            result = AdvancedColor.transparency(topLeft, topRight, xWeight);
        } else {
            result = pix[y * width + x];
        }
        if (fracY != 0) {
            yWeight = (int)(fracY * 255);
            try {
                bottomLeft = pix[(y + 1) * width + x];
                bottomRight = pix[(y + 1) * width + x + 1];
            } catch (Exception e) {}
            result = AdvancedColor.transparency(result,
                    AdvancedColor.transparency(bottomLeft, bottomRight, xWeight), yWeight);
        }
        return result;
    }

    public final void doubPixel(int x, int y, int p) {
        // Any exception ends the 2x2 block, and writes made before it remain.
        try {
        setPixel(x, y, p);
        setPixel(x + 1, y, p);
        setPixel(x, y + 1, p);
        setPixel(x + 1, y + 1, p);
        } catch (Exception e) { }
    }

    public final void mixPixel(int x, int y, int c) {
        setPixel(x, y, AdvancedColor.transparency(c, getPixel(x, y), 224));
    }

    public final void paintPixel(int x, int y, int c) {
        setPixel(x, y, AdvancedColor.transparency(c, getPixel(x, y)));
    }

    public final void pastePixels(int x, int y, int[] pix) {
        try {
            int j;
            // Writes run from the last element backwards. With the base setPixel, an end past the
            // array throws before anything is written, and x beyond the right edge wraps onto the
            // next row.
            for (j = pix.length; --j >= 0; ) {
                setPixel(x + j, y, pix[j]);
            }
        } catch (Exception e) { }
    }

    public void setPixel(int x, int y, int p) {
        pixels[y * width + x] = p;
    }

    public void blendPixel(int x, int y, int p, int t) {
        if (t < 255) p = AdvancedColor.transparency2(p, pixels[y * width + x], t);
        pixels[y * width + x] = p;
    }

    public void blendPixel2(int x, int y, int p, int a, int fillA) {
        int alpha = (pixels[y * width + x] >> 24) & 0xff;
        // Alpha never drops, so fillA 255 with a 128 raises it to at least 127.
        int newAlpha = fillA*a >> 8;

        if (alpha < newAlpha) alpha = newAlpha;
        if (a < 255) p = AdvancedColor.transparency2(p, pixels[y * width + x], a);
        pixels[y * width + x] = (p & 0xffffff) | (alpha << 24);
    }

    public final void setRow(int y, int p) {
        for (int i = width; --i >= 0; ) pixels[y * width + i] = p;
    }

    public static final int crop(int k, int min, int max) {
        // min is tested first, so min > max yields min.
        return (k < min)? min: (k > max)? max: k;
    }

    public static final Rectangle getRect(int x1, int y1, int x2, int y2) {
        // Corners may come in any order. (5,5) and (2,8) give x 2, y 5, width 3, height 3.
        Rectangle rect = new Rectangle(x1, y1, 0, 0);

        rect.add(x2, y2);
        return rect;
    }
}
