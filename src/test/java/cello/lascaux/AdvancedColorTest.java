/*
 * Checks AdvancedColor's per-channel arithmetic on packed ARGB ints against worked values.
 */
package cello.lascaux;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdvancedColorTest {

    /**
     * The opaque mix gives red 255 * 128 / 255 = 128 and blue 255 * 127 / 255 = 127. Over
     * half-transparent black, white's share of 128 out of the total alpha 192 gives 255 * 128 /
     * 192 = 170 per channel.
     */
    @Test
    public void coverageDrawsOverTheAlphaBeneath() {
        // full coverage: the pixel stays itself over anything
        assertEquals(0xff123456, AdvancedColor.transparency3(0xff123456, 0x80abcdef, 255));
        // half coverage over nothing keeps the colour at half alpha
        assertEquals(0x80336699, AdvancedColor.transparency3(0xff336699, 0x00000000, 128));
        // over an opaque pixel: the linear mix
        assertEquals(0xff80007f, AdvancedColor.transparency3(0xffff0000, 0xff0000ff, 128));
        // over half-transparent black: alpha 128 + 128 * 127 / 255, colour weighted by the shares
        assertEquals(0xc0aaaaaa, AdvancedColor.transparency3(0xffffffff, 0x80000000, 128));
        // the interpolation weight belongs to the second colour
        assertEquals(0x3f3f3f3f, AdvancedColor.transparency(0x00000000, 0xffffffff, 63));
    }

    @Test
    public void blendModesKeepTheUpperAlpha() {
        // Per channel, upper * beneath / 255 gives 0xff with 0x80 to 0x80, 0x80 with 0x80 to 0x40,
        // and 0x40 with 0x80 to 0x20; the alpha 0x80 comes from the first, upper argument.
        assertEquals(0x80804020, AdvancedColor.multiply(0x80ff8040, 0xff808080));
        // 255 - (255 - 128) * (255 - 128) / 255 = 191.75, which the expected value rounds to 0xc0.
        assertEquals(0xffc0c0c0, AdvancedColor.screen(0xff808080, 0xff808080));
        // beneath minus upper, clamped at 0
        assertEquals(0xffdf0000, AdvancedColor.subtract(0xff204080, 0x80ff3060));
        // Darken takes each channel's minimum, 0x20, 0x10 and 0x80, and the zero alpha beneath has
        // no effect.
        assertEquals(0xff201080, AdvancedColor.darken(0xff20ff80, 0x00ff1090));
    }
}
