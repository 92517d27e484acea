/*
 * Checks that an UndoState made with LAYER_MOVE_ACTION captures layer 0's whole pixel array when
 * it is constructed, so undo and redo copy whole states back into that same array.
 */
package cello.lascaux;

import static org.junit.Assert.assertArrayEquals;

import cello.lui.tools.LanguageHandler;
import org.junit.Test;

public class UndoStateTest {

    @Test
    public void layerMoveStepUndoesAndRedoesTheWholeLayer() {
        LayerManager lm = LsdDocumentTest.manager(0xffffff, 3, 2, 1);
        int[] pixels = lm.layers[0].pl.pixels;
        pixels[0] = 0xff102030;
        // The state is built after pixel 0 is set and before the simulated move.
        UndoState state = new UndoState(new LanguageHandler("/cello/lascaux/strings.properties"), lm,
                                         UndoState.LAYER_MOVE_ACTION, 0);
        pixels[0] = 0;
        pixels[4] = 0xff102030;
        // The clone keeps the moved state, because undo overwrites pixels in place.
        int[] moved = pixels.clone();
        state.undo();
        assertArrayEquals(new int[] {0xff102030, 0, 0, 0, 0, 0}, pixels);
        state.redo();
        assertArrayEquals(moved, pixels);
    }
}
