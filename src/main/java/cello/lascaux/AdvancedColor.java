/*
 * Per-pixel colour arithmetic on packed ARGB ints. It covers weighted mixes of two pixels, alpha
 * compositing of a colour over a pixel that may be transparent, and blend modes that combine an
 * upper pixel with the one beneath. Every function is static and pure. The blend modes work only
 * on red, green and blue and leave the caller to composite the result.
 */
package cello.lascaux;

import java.util.Arrays;

/**
 * Pixel arithmetic on 0xAARRGGBB ints. Weights run from 0 to 255. The blend modes take the upper
 * pixel first and the pixel beneath second, and keep the upper pixel's alpha.
 */
class AdvancedColor {

    /**
     * Every entry of buff is set to c; a buffer of length zero is left as it is.
     */
    static void clearBuffer(int[] buff, int c) {
        Arrays.fill(buff, c);
    }

    /**
     * Linear mix of all four channels; t is the weight of c2 (0 gives c1, 255 gives c2).
     */
    static int transparency(int c1, int c2, int t) {
        // s is c1's weight, so s + t = 255 and each weighted sum divided by 255 stays within
        // 0..255, rounded down. Example: c1 red 200, c2 red 100, t 51 gives (200*204 + 100*51) /
        // 255 = 45900 / 255 = 180.
        final int s = 255 - t;
        return ((c1 >>> 24) * s + (c2 >>> 24) * t) / 255 << 24
             | ((c1 >> 16 & 0xff) * s + (c2 >> 16 & 0xff) * t) / 255 << 16
             | ((c1 >> 8 & 0xff) * s + (c2 >> 8 & 0xff) * t) / 255 << 8
             | ((c1 & 0xff) * s + (c2 & 0xff) * t) / 255;
    }

    /**
     * Draws c over under by c's own alpha.
     */
    static int transparency(int c, int under) {
        // c's alpha becomes the coverage. By transparency3's first two branches, an opaque c
        // replaces under, and a fully transparent c returns under unchanged.
        return transparency3(c, under, c >>> 24);
    }

    /**
     * Forwards unchanged to transparency3; src's own alpha plays no part, t alone sets the
     * coverage.
     */
    static int transparency2(int src, int dst, int t) {
        return transparency3(src, dst, t);
    }

    /**
     * Draws src's colour over dst with coverage t (src's own alpha is not used), without
     * premultiplied alpha: the result alpha is t + dstA * (255 - t) / 255, and each colour is
     * weighted by its share of it. Over an opaque dst this is the linear mix, over a fully
     * transparent dst the colour stays src's.
     */
    static int transparency3(int src, int dst, int t) {
        // A coverage of 255 or more gives src's colour fully opaque; 0 or less gives dst
        // untouched.
        if (t >= 255) return src | 0xff000000;
        if (t <= 0) return dst;
        final int da = dst >>> 24;
        // Over a fully transparent dst none of dst's colour counts, so src's RGB is kept with
        // alpha t.
        if (da == 0) return (src & 0xffffff) | t << 24;
        // Over an opaque dst the result stays opaque, and +127 rounds each channel to the nearest
        // value. Example: t 128, src red 255, dst red 0 gives (32640 + 127) / 255 = 128.
        if (da == 255) {
            final int s = 255 - t;
            return 0xff000000
                 | ((src >> 16 & 0xff) * t + (dst >> 16 & 0xff) * s + 127) / 255 << 16
                 | ((src >> 8 & 0xff) * t + (dst >> 8 & 0xff) * s + 127) / 255 << 8
                 | ((src & 0xff) * t + (dst & 0xff) * s + 127) / 255;
        }
        // weights scaled by 255: src t * 255, dst da * (255 - t); their sum is the alpha * 255
        final int ws = t * 255;
        // Example: t 128, dst alpha 128. Then ws = 32640, wd = 128 * 127 = 16256 and w = 48896.
        // The alpha is (48896 + 127) / 255 = 192. A src red of 255 over a dst red of 0 gives (255
        // * 32640 + 24448) / 48896 = 170. w is never zero here, because t > 0.
        final int wd = da * (255 - t);
        final int w = ws + wd;
        final int h = w >> 1; // rounds the division
        return (w + 127) / 255 << 24
             | ((src >> 16 & 0xff) * ws + (dst >> 16 & 0xff) * wd + h) / w << 16
             | ((src >> 8 & 0xff) * ws + (dst >> 8 & 0xff) * wd + h) / w << 8
             | ((src & 0xff) * ws + (dst & 0xff) * wd + h) / w;
    }

    /**
     * The per-channel average of a and b (rounded down).
     */
    static int mix(int a, int b) {
        // Each byte is halved after its low bit is cleared, so no bit shifts into the neighbouring
        // channel. A 1 is then added back where both low bits were set. Example: channel bytes 3
        // and 5 give 1 + 2 + 1 = 4. The sum never exceeds 255, so no carry crosses channels, alpha
        // included.
        return ((a & 0xfefefefe) >>> 1) + ((b & 0xfefefefe) >>> 1) + (a & b & 0x01010101);
    }

    /**
     * Each channel is u * b / 255, rounded down. A white beneath channel keeps upper's value,
     * black gives 0, and 128 with 128 gives 64.
     */
    static int multiply(int upper, int beneath) {
        return upper & 0xff000000
             | (upper >> 16 & 0xff) * (beneath >> 16 & 0xff) / 255 << 16
             | (upper >> 8 & 0xff) * (beneath >> 8 & 0xff) / 255 << 8
             | (upper & 0xff) * (beneath & 0xff) / 255;
    }

    /**
     * beneath / upper, clamped to 255; 256 / (upper + 1) keeps upper 0 from dividing by zero and
     * is exact for upper 255.
     */
    static int divide(int upper, int beneath) {
        // Example: beneath 100 under upper 200 gives 25600 / 201 = 127. Under an upper channel of
        // 0, any beneath value above 0 clamps to 255.
        return upper & 0xff000000
             | Math.min(255, ((beneath >> 16 & 0xff) << 8) / ((upper >> 16 & 0xff) + 1)) << 16
             | Math.min(255, ((beneath >> 8 & 0xff) << 8) / ((upper >> 8 & 0xff) + 1)) << 8
             | Math.min(255, ((beneath & 0xff) << 8) / ((upper & 0xff) + 1));
    }

    /**
     * The inverses are multiplied and the result inverted, so the result is never darker than
     * either input. Example: 128 with 128 gives 255 - 127 * 127 / 255 = 255 - 63 = 192.
     */
    static int screen(int upper, int beneath) {
        return upper & 0xff000000
             | 255 - (255 - (upper >> 16 & 0xff)) * (255 - (beneath >> 16 & 0xff)) / 255 << 16
             | 255 - (255 - (upper >> 8 & 0xff)) * (255 - (beneath >> 8 & 0xff)) / 255 << 8
             | 255 - (255 - (upper & 0xff)) * (255 - (beneath & 0xff)) / 255;
    }

    /**
     * Multiply where the beneath channel is dark (below 128), screen where it is light, each
     * doubled.
     */
    static int overlay(int upper, int beneath) {
        // The shifts 16, 8 and 0 visit red, green and blue; alpha is taken from upper afterwards.
        // Example: u 200 over b 100 gives 2 * 200 * 100 / 255 = 156. u 100 over b 200 gives 255 -
        // 2 * 155 * 55 / 255 = 189.
        int r = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            final int u = upper >> shift & 0xff;
            final int b = beneath >> shift & 0xff;
            r |= (b < 128 ? 2 * u * b / 255 : 255 - 2 * (255 - u) * (255 - b) / 255) << shift;
        }
        return upper & 0xff000000 | r;
    }

    /**
     * Swapping the arguments changes only the alpha, since the colour part is symmetric.
     */
    static int difference(int upper, int beneath) {
        return upper & 0xff000000
             | Math.abs((upper >> 16 & 0xff) - (beneath >> 16 & 0xff)) << 16
             | Math.abs((upper >> 8 & 0xff) - (beneath >> 8 & 0xff)) << 8
             | Math.abs((upper & 0xff) - (beneath & 0xff));
    }

    /**
     * Each sum is clamped before shifting, so a channel over 255 cannot carry into the next one.
     */
    static int additive(int upper, int beneath) {
        return upper & 0xff000000
             | Math.min(255, (upper >> 16 & 0xff) + (beneath >> 16 & 0xff)) << 16
             | Math.min(255, (upper >> 8 & 0xff) + (beneath >> 8 & 0xff)) << 8
             | Math.min(255, (upper & 0xff) + (beneath & 0xff));
    }

    /**
     * beneath - upper, clamped to 0.
     */
    static int subtract(int upper, int beneath) {
        return upper & 0xff000000
             | Math.max(0, (beneath >> 16 & 0xff) - (upper >> 16 & 0xff)) << 16
             | Math.max(0, (beneath >> 8 & 0xff) - (upper >> 8 & 0xff)) << 8
             | Math.max(0, (beneath & 0xff) - (upper & 0xff));
    }

    /**
     * Each mask keeps one channel in its own position. Comparing the masked values therefore picks
     * the smaller channel without shifting it down and back. lighten below works the same way with
     * the larger channel.
     */
    static int darken(int upper, int beneath) {
        return upper & 0xff000000
             | Math.min(upper & 0xff0000, beneath & 0xff0000)
             | Math.min(upper & 0xff00, beneath & 0xff00)
             | Math.min(upper & 0xff, beneath & 0xff);
    }

    static int lighten(int upper, int beneath) {
        return upper & 0xff000000
             | Math.max(upper & 0xff0000, beneath & 0xff0000)
             | Math.max(upper & 0xff00, beneath & 0xff00)
             | Math.max(upper & 0xff, beneath & 0xff);
    }
}
