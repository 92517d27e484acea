/*
 * Checks that hline fills part of one row, clipping both ends to the raster width; the end x is
 * exclusive.
 */
package cello.lascaux;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RasterEffectsTest {

    @Test
    public void horizontalLineIsClippedToTheRowWithItsEndExclusive() {
        RasterEffects re = new RasterEffects(new int[6 * 2], 6, 2);
        re.hline(-3, 0, 2, 7);
        // On row 1, x 3..9 is clipped to 3..5, which are indexes 9 to 11 of the 6-wide array.
        re.hline(3, 1, 9, 5);
        assertArrayEquals(new int[] {7, 7, 0, 0, 0, 0, 0, 0, 0, 5, 5, 5}, re.pixels);
    }
}
