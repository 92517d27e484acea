/*
 * Round-trips brushes and papers through their encode method and AnimationManager's decoders, and
 * requires each result to equal the original. The cases cover every built-in brush style and
 * several flag combinations of a custom brush.
 */
package cello.lascaux;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationRecordTest {

    /**
     * Builds a custom brush from a small pixel array with the given flags, so one helper covers
     * the flag combinations the round trip must keep.
     */
    static Brush custom(boolean spacer, boolean blend, boolean antialias) {
        Brush b = new Brush(new int[] {0, 128, 255, 200, 17, 255}, 3, 2);
        b.use_spacer = spacer;
        b.use_blend = blend;
        b.use_antialias = antialias;
        if (spacer) b.spacing = .3f; // spacing is recorded only with the spacer
        return b;
    }

    @Test
    public void brushSurvivesEncodeAndDecodeForEveryStyle() {
        Brush[] brushes = {
            new Brush(5, 3, 0, Brush.SOLID_BRUSH),
            new Brush(6, 4, .5f, Brush.SOLID_ROUND_BRUSH),
            new Brush(1, 1, 0, Brush.SOFT_ROUND_BRUSH),
            new Brush(7, 5, 1f, Brush.SMOOTH_ROUND_BRUSH),
            custom(true, true, false),
            custom(false, true, true),
            custom(false, false, false),
        };
        // The index goes into the message, so a failure names the brush.
        for (int i = 0; i < brushes.length; i++)
            assertTrue("brush " + i, brushes[i].equals(AnimationManager.decodeBrush(brushes[i].encode())));
    }

    @Test
    public void paperSurvivesEncodeAndDecode() {
        Paper[] papers = {
            Paper.HALF2x2, Paper.QUARTER2x2, new Paper(128), new Paper(128).setRandom(100),
            new Paper(new int[] {0, 64, 128, 200, 255, 255}, 3, 2),
        };
        for (Paper p : papers)
            assertTrue(p.equals(AnimationManager.decodePaper(p.encode())));
    }
}
