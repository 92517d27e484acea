/*
 * Records one editing action on a LayerManager so it can be reversed and reapplied. A constructor
 * picks what to capture from the action type: a pixel or selection region, a whole layer, a cloned
 * pixel layer, or a single property value. undo() restores the captured state and saves the
 * current state into the matching redo field, and redo() does the opposite. can_undo and can_redo
 * flip on each call, so the two must alternate, starting with undo. Scratch variables are static
 * and shared by every instance, and the array references among them are cleared after each
 * capture.
 */
package cello.lascaux;

import cello.lui.tools.LanguageHandler;

import java.awt.Rectangle;

final public class UndoState
{
    /**
     * Action codes stored in type; the constructors, set_name, undo and redo each switch on them.
     */
    public static final int DRAW_ACTION = 0;
    public static final int ADD_LAYER_ACTION = 1;
    public static final int DELETE_LAYER_ACTION = 2;
    public static final int CLONE_LAYER_ACTION = 3;
    public static final int MERGE_LAYER_ACTION = 4;
    public static final int LAYER_VISIBILITY_ACTION = 5;
    public static final int LAYER_OPACITY_ACTION = 6;
    public static final int LAYER_ORDER_ACTION = 7;
    public static final int LAYER_MIX_TYPE_ACTION = 8;
    public static final int BACKGROUND_CHANGE_ACTION = 9;
    public static final int SELECT_DRAW_ACTION = 10;
    public static final int DESELECT_ACTION = 11;
    public static final int LAYER_MOVE_ACTION = 12;
    public static final int SELECTION_MOVE_ACTION = 13;
    public static final int LAYERSEL_DRAW_ACTION = 14;

    /**
     * Layer manager whose layers, selection and canvas size every capture and restore reads; it is
     * assigned only in the constructors.
     */
    LayerManager lm;

    /**
     * Label for this step; the constructors and set_name build it, usually as the layer name, a
     * colon and a localized action word.
     */
    public String name = "Unknown";

    /**
     * Name of a removed, merged or added layer, kept so the layer can be re-created under the same
     * name.
     */
    public String layer_name;

    /**
     * Name of the lower layer in a merge, recorded at construction.
     */
    public String layer_name2;

    public int type;

    /**
     * Index of the layer the action applies to; for a merge it is the upper layer, which is merged
     * into layerid - 1.
     */
    public int layerid = 0;

    public boolean can_undo = false;
    public boolean can_redo = false;

    /**
     * Captured region in canvas coordinates after clipping; partial pixel and selection buffers
     * hold w * h values laid out in rows of w.
     */
    public int x, y, w, h;

    /**
     * Set when a capture covers the whole canvas, which makes undo and redo copy lm.length values
     * in one flat pass instead of walking the region row by row.
     */
    public boolean all_pixels = false;
    public boolean all_selection_pixels = false;

    /**
     * Pixels before the action; for draw and move actions undo writes them back and nulls this
     * field, and redo refills it with the pixels it overwrites, so only one direction is held at a
     * time.
     */
    public int[] undo_pixels;
    /**
     * Clone of a layer's pixel layer taken before it is deleted or merged away, which undo uses to
     * rebuild that layer.
     */
    PixelLayer old_layer;

    public int[] redo_pixels;

    public byte[] undo_selection;
    public byte[] redo_selection;

    /**
     * Selection rectangle swapped in by undo and redo; a copy of the manager's rectangle at
     * capture time, or null if nothing was selected.
     */
    public Rectangle selection_rectangle = null;

    /**
     * For property actions this and the set_ fields below hold the value to apply on the next undo
     * or redo; after each swap they hold the value they replaced.
     */
    public int set_opacity = 255;

    public int set_mix_type = 0;

    /**
     * Index of the added or cloned layer (layerid + 1), or the destination slot for a layer order
     * change.
     */
    public int new_layerid = 0;

    public int set_background = 0;

    public boolean set_visible = true;

    /**
     * Scratch state shared by all instances; each method assigns these before reading them.
     */
    private static int index, src_index, col, row;

    private static int layer_w, layer_h;

    private static boolean visible_tmp;

    private static int pixels[];
    private static byte selection_pixels[];

    /**
     * Returns a copy so later changes to the manager's rectangle do not alter the stored one; null
     * when nothing is selected.
     */
    final private Rectangle get_selection_rectangle() {
      if (lm.select_man.selectionRectangle != null) {
        return new Rectangle(lm.select_man.selectionRectangle);
      } else {
        return null;
      }
    }

    /**
     * Builds the label from the layer name plus a localized word; some types replace the prefix
     * entirely, and types with no case keep only the layer name and colon.
     */
    private void set_name(LanguageHandler lang)
    {
        name = lm.layers[layerid].layerName + ": ";
        switch (type) {
          default:
            break;
          case DRAW_ACTION:
            name += lang.get("undo.lay_paint");
            break;
          case ADD_LAYER_ACTION:
            name = lang.get("undo.add_layer");
            break;
          case DELETE_LAYER_ACTION:
            name += lang.get("undo.lay_delete");
            break;
          case CLONE_LAYER_ACTION:
            name += lang.get("undo.lay_clone");
            break;
          case MERGE_LAYER_ACTION:
            name += lang.get("undo.lay_merge");
            break;
          case LAYER_VISIBILITY_ACTION:
            name += lang.get("undo.lay_visibility");
            break;
          case LAYER_OPACITY_ACTION:
            name += lang.get("undo.lay_opacity");
            break;
          case LAYER_MIX_TYPE_ACTION:
            name += lang.get("undo.lay_mixing");
            break;
          case SELECT_DRAW_ACTION:
            name = lang.get("undo.select");
            break;
          case DESELECT_ACTION:
            name = lang.get("undo.deselect");
            break;
          case BACKGROUND_CHANGE_ACTION:
            name = lang.get("undo.set_background");
            break;
        }
    }

    /**
     * Region constructor: DRAW_ACTION captures layer pixels, SELECT_DRAW_ACTION selection bytes
     * and rectangle, LAYERSEL_DRAW_ACTION both; other types set only the flags. The set methods
     * clip the region, and name comes from str rather than from set_name.
     */
    public UndoState(LanguageHandler lang, LayerManager tlm, int typ, int l_id, String str, int cx, int cy, int cw, int ch)
    {
        lm = tlm;
        type = typ;
        layerid = l_id;

        can_undo = true;
        can_redo = false;

        switch (typ) {
          case DRAW_ACTION:
            name = lm.layers[layerid].layerName + ": " + str;
            set_pixels(cx, cy, cw, ch);
            break;
          case SELECT_DRAW_ACTION:
            name = str;
            set_selection_pixels(cx, cy, cw, ch);
            selection_rectangle = get_selection_rectangle();
            break;
          case LAYERSEL_DRAW_ACTION:
            name = lm.layers[layerid].layerName + ": " + str;
            set_pixels(cx, cy, cw, ch);
            set_selection_pixels(cx, cy, cw, ch);
            selection_rectangle = get_selection_rectangle();
            break;

        }
    }

    /**
     * Same region capture, labelled with the localized default paint word.
     */
    public UndoState(LanguageHandler lang, LayerManager tlm, int typ, int l_id, int cx, int cy, int cw, int ch)
    {
        this(lang, tlm, typ, l_id, lang.get("undo.paint"), cx, cy, cw, ch);
    }

    /**
     * For LAYER_ORDER_ACTION; w and h are set to the canvas size so the rectangle returned by undo
     * and redo spans the whole image from 0, 0.
     */
    public UndoState(LanguageHandler lang, LayerManager tlm, int typ, int l_id, int dest)				// Layer order
    {
        lm = tlm;
        type = typ;
        layerid = l_id;

        can_undo = true;
        can_redo = false;

        w = lm.width; h = lm.height;

        switch (typ) {
          case LAYER_ORDER_ACTION:
            name = lm.layers[l_id].layerName + ": " + lang.get("undo.lay_order");
            // dest is the position the layer holds after the move; undo moves the layer found
            // there back to l_id.
            new_layerid = dest;
            break;
        }
    }

    /**
     * Whole-layer or property constructor: captures what each type needs for restoring, then
     * always overwrites name via set_name.
     */
    public UndoState(LanguageHandler lang, LayerManager tlm, int typ, int l_id)
    {
        lm = tlm;
        type = typ;
        layerid = l_id;

        can_undo = true;
        can_redo = false;

        w = lm.width; h = lm.height;

        switch (typ) {
          case MERGE_LAYER_ACTION:
            // Snapshot of the lower layer before the upper one is merged into it, so undo can put
            // the lower layer's pixels back.
            set_pixels2();
            layer_name2 = lm.layers[l_id - 1].layerName;
            // fall through: a merge also keeps the removed upper layer
          case DRAW_ACTION:
          case DELETE_LAYER_ACTION:
          case LAYERSEL_DRAW_ACTION:
            layer_name = lm.layers[l_id].layerName;
            // The clone in old_layer is what delete and merge undo rebuild the layer from.
            old_layer = lm.layers[l_id].pl.getClone();
            break;
          case ADD_LAYER_ACTION:
          case CLONE_LAYER_ACTION:
            // The new layer is expected at layerid + 1, which undo removes and redo re-creates.
            new_layerid = l_id + 1;
            break;
          case LAYER_VISIBILITY_ACTION:
            set_visible = lm.layers[l_id].pl.visible;
            break;
          case LAYER_OPACITY_ACTION:
            set_opacity = lm.layers[l_id].pl.opacity;
            break;
          case LAYER_MIX_TYPE_ACTION:
            set_mix_type = lm.layers[l_id].pl.mix_type;
            break;
          case BACKGROUND_CHANGE_ACTION:
            set_background = lm.background;
            break;
          case DESELECT_ACTION:
            // With no selection nothing is captured and selection_rectangle stays null.
            if (lm.select_man.selectionRectangle != null) {
              Rectangle sr = new Rectangle(lm.select_man.selectionRectangle);
            	set_selection_pixels(sr.x, sr.y, sr.width, sr.height);
              selection_rectangle = sr;
            }
            break;
          case LAYER_MOVE_ACTION:
            name = lm.layers[l_id].layerName + ": " + name;
            set_pixels();
            break;
        }

        set_name(lang);
    }

    /**
     * Full snapshot of the current layer: copies lm.length pixels into a fresh undo_pixels array.
     */
    public void set_pixels()
    {
        all_pixels = true;
        pixels = lm.layers[layerid].pl.pixels;
        undo_pixels = new int[lm.length];
        System.arraycopy(pixels, 0, undo_pixels, 0, lm.length);
        pixels = null;
    }

    /**
     * Full snapshot of lm.length selection bytes into a fresh undo_selection array.
     */
    public void set_selection_pixels()
    {
        all_selection_pixels = true;
        selection_pixels = lm.select_man.selectionPixels;
        undo_selection = new byte[lm.length];
        System.arraycopy(selection_pixels, 0, undo_selection, 0, lm.length);
        selection_pixels = null;
    }

    /**
     * Same full snapshot taken from layerid - 1, the merge target; redo calls it again to
     * recapture before re-merging.
     */
    public void set_pixels2()
    {
        all_pixels = true;
        pixels = lm.layers[layerid - 1].pl.pixels;
        undo_pixels = new int[lm.length];
        System.arraycopy(pixels, 0, undo_pixels, 0, lm.length);
        pixels = null;
    }

    /**
     * Full snapshot of the layer at new_layerid into undo_pixels.
     */
    public void set_new_pixels()
    {
        all_pixels = true;
        pixels = lm.layers[new_layerid].pl.pixels;
        undo_pixels = new int[lm.length];
        System.arraycopy(pixels, 0, undo_pixels, 0, lm.length);
        pixels = null;
    }

    /**
     * Clips the requested rectangle to the canvas and copies the selection bytes under it. With a
     * canvas 100 wide, cx = -4, cw = 10 becomes cx = 0, cw = 6, and cx = 95, cw = 10 becomes cw =
     * 5. An empty result returns with nothing captured, and a rectangle covering the whole canvas
     * falls back to the full snapshot, leaving x, y, w and h unchanged.
     */
    public void set_selection_pixels(int cx, int cy, int cw, int ch)
    {
        if ((cw <= 0) || (ch <= 0) || (cx > lm.width) || (cy > lm.height)) {
          return;
        }

        if (cx < 0) {
          // Shrinks the width by the part left of the canvas; a region lying wholly to the left
          // ends here.
          if ((cw += cx) <= 0) return;

          cx = 0;
        }

        if (cy < 0) {
          if ((ch += cy) <= 0) return;
          cy = 0;
        }

        if ((cx + cw) > lm.width)
          cw = lm.width - cx;

        if ((cy + ch) > lm.height)
          ch = lm.height - cy;

        if ((cw == lm.width) && (ch == lm.height)) {
          set_selection_pixels();
          return;
        }

        x = cx; y = cy;
        w = cw; h = ch;
        selection_pixels = lm.select_man.selectionPixels;
        layer_w = lm.width;

        undo_selection = new byte[w * h];

        row = h;

        // Rows go bottom to top; buffer row r starts at r * w and comes from canvas index (r + y)
        // * width + x. With width 100, x = 10, y = 5, w = 3, row 1 fills 3..5 from 610..612.
        while (--row >= 0) {
          index = row * cw;
          src_index = (row + y) * layer_w + x;
          System.arraycopy(selection_pixels, src_index, undo_selection, index, w);
        }

        selection_pixels = null;
    }

    /**
     * Pixel twin of set_selection_pixels with the same clipping and full-canvas fallback, reading
     * the ints of layer layerid into undo_pixels.
     */
    public void set_pixels(int cx, int cy, int cw, int ch)
    {
        if ((cw <= 0) || (ch <= 0) || (cx > lm.width) || (cy > lm.height)) {
          return;
        }

        if (cx < 0) {
          if ((cw += cx) <= 0) return;
          cx = 0;
        }

        if (cy < 0) {
          if ((ch += cy) <= 0) return;
          cy = 0;
        }

        if ((cx + cw) > lm.width)
          cw = lm.width - cx;

        if ((cy + ch) > lm.height)
          ch = lm.height - cy;

        if ((cw == lm.width) && (ch == lm.height)) {
          set_pixels();
          return;
        }

        x = cx; y = cy;
        w = cw; h = ch;
        pixels = lm.layers[layerid].pl.pixels;
        layer_w = lm.width;

        undo_pixels = new int[w * h];

        row = h;

        while (--row >= 0) {
          index = row * cw;
          src_index = (row + y) * layer_w + x;
          System.arraycopy(pixels, src_index, undo_pixels, index, w);
        }

        pixels = null;
    }

    /**
     * Estimated memory in bytes: a fixed 48, plus 4 per stored int, 1 per stored byte and the
     * clone's pixels. A 10 by 10 partial draw before undo gives 48 + 400 = 448.
     */
    public int getSize() {
        int size = 24 + 24; // rough fixed overhead of the object and its fields

        if (undo_pixels != null) {
          size += undo_pixels.length * 4;
        }
        if (redo_pixels != null) {
          size += redo_pixels.length * 4;
        }
        if (undo_selection != null) {
          size += undo_selection.length;
        }
        if (redo_selection != null) {
          size += redo_selection.length;
        }
        if (old_layer != null)
          size += 10 + old_layer.pixels.length * 4;

        return size;
    }
    /*
      Swaps the stored value with the current one, for Opacity, Visibility,
      Mix Type, Layer Order, Background and selection rectangle changes.
     */

    public void do_reflective_undoredo()
    {
        // Each case exchanges the stored value with the live one, so calling it twice returns to
        // the starting state; this is why undo and redo can both use it.
        switch (type) {
          case BACKGROUND_CHANGE_ACTION:
            index = lm.background;
            lm.background = set_background;
            set_background = index;
            break;
          case LAYER_VISIBILITY_ACTION:
            visible_tmp = lm.layers[layerid].pl.visible;
            lm.layers[layerid].setVisible(set_visible);
            set_visible = visible_tmp;
            break;
          case LAYER_OPACITY_ACTION:
            index = lm.layers[layerid].pl.opacity;
            lm.layers[layerid].setOpacity(set_opacity);
            set_opacity = index;
            break;
          case LAYER_MIX_TYPE_ACTION:
            index = lm.layers[layerid].pl.mix_type;
            lm.layers[layerid].setMixType(set_mix_type);
            set_mix_type = index;
            break;
          // Only the rectangle is swapped here; undo and redo swap the selection bytes themselves
          // after calling this.
          case SELECT_DRAW_ACTION:
          case LAYERSEL_DRAW_ACTION:
            Rectangle sr = get_selection_rectangle();
            lm.select_man.selectionRectangle = selection_rectangle;
            lm.select_man.img_pan.setSelection(true, false, selection_rectangle);
            selection_rectangle = sr;
            break;
          case LAYER_ORDER_ACTION:
            // cancel_pixels stays true across the remove and add and is cleared before one full
            // newPixels refresh.
            lm.cancel_pixels = true;
            // Moves the layer at new_layerid to layerid, then swaps the two indexes so the next
            // call moves it back. A move from 2 to 4 stores layerid 2 and new_layerid 4; undo
            // moves slot 4 to 2 and leaves layerid 4, new_layerid 2 for redo.
            LayerHandler t = lm.layers[new_layerid];
            lm.remove(t);
            lm.add(t, layerid);
            if (new_layerid == 0 && layerid == 1) {
               t.updateThumb();
            }
            lm.cancel_pixels = false;

            lm.newPixels();

            index = new_layerid;
            new_layerid = layerid;
            layerid = index;
            break;
        }

    }

    /**
     * Returns null if the state is not undoable; otherwise restores the captured state, marks it
     * redoable and returns the affected rectangle for repainting.
     */
    public Rectangle undo () {
        if (!can_undo) {
          return null;
        }
        switch (type) {
          case SELECT_DRAW_ACTION:
          case LAYERSEL_DRAW_ACTION:
            do_reflective_undoredo();
            selection_pixels = lm.select_man.selectionPixels;
            layer_w = lm.width;

            // Each byte is swapped: the live value goes into redo_selection and the captured one
            // into the selection, so redo reverses exactly the same cells.
            redo_selection = new byte[undo_selection.length];

            if (all_selection_pixels) {
              index = lm.length;
              while (--index >= 0) {
                redo_selection[index] = selection_pixels[index];
                selection_pixels[index] = undo_selection[index];
              }
            } else {
              row = h;

              while (--row >= 0) {
                index = row * w;
                src_index = (row + y) * layer_w + x;

                col = w;

                while (--col >= 0) {
                    redo_selection[index + col] = selection_pixels[src_index + col];
                    selection_pixels[src_index + col] = undo_selection[index + col];
                }
              }
            }

            undo_selection = null;
            if (type != LAYERSEL_DRAW_ACTION) {
              break;
            }
            // fall through: a layer and selection draw also restores the layer pixels
          case DRAW_ACTION:
          case LAYER_MOVE_ACTION:
            pixels = lm.layers[layerid].pl.pixels;
            layer_w = lm.width;

            // The live pixels go into redo_pixels before being overwritten; a full capture then
            // refreshes the whole canvas, and a partial one only the region.
            redo_pixels = new int[undo_pixels.length];

            if (all_pixels) {
              index = lm.length;
              while (--index >= 0) {
                redo_pixels[index] = pixels[index];
                pixels[index] = undo_pixels[index];
              }
              lm.newPixels();
            } else {
              row = h;

              while (--row >= 0) {
                index = row * w;
                src_index = (row + y) * layer_w + x;

                col = w;

                while (--col >= 0) {
                    redo_pixels[index + col] = pixels[src_index + col];
                    pixels[src_index + col] = undo_pixels[index + col];
                }
              }

              lm.newPixels(x, y, w, h);
            }

            lm.layers[layerid].updateThumb();

            undo_pixels = null;
            break;
          case ADD_LAYER_ACTION: //Add Layer canvas
          case CLONE_LAYER_ACTION: //Clone Layer canvas
            // The name is saved before removal because redo re-creates the layer from layer_name.
            layer_name = lm.layers[new_layerid].layerName;
            lm.remove(lm.layers[new_layerid]);
            break;
          case MERGE_LAYER_ACTION:
            // Puts back the lower layer's pre-merge pixels, then continues into the delete case
            // with no break to re-insert the upper layer from old_layer.
            pixels = lm.layers[layerid - 1].pl.pixels;
            System.arraycopy(undo_pixels, 0, pixels, 0, pixels.length);
            lm.layers[layerid - 1].updateThumb();
          case DELETE_LAYER_ACTION:
            // Rebuilds the removed layer at its old index from the stored clone and selects it;
            // old_layer is cleared because redo recaptures it.
            LayerHandler th = new LayerHandler(layerid, lm.layerList, lm, old_layer);
            old_layer = null;
            th.layerName = layer_name;
            lm.add(th, layerid);
            lm.selectLayer (th);
            lm.newPixels();
            break;
          case LAYER_VISIBILITY_ACTION:
          case LAYER_OPACITY_ACTION:
          case LAYER_ORDER_ACTION:
          case LAYER_MIX_TYPE_ACTION:
          case BACKGROUND_CHANGE_ACTION:
            do_reflective_undoredo();
            break;
          case DESELECT_ACTION:
            // Writes the captured bytes back rather than swapping; undo_selection is kept, so
            // after a redo the same bytes serve the next undo.
            selection_pixels = lm.select_man.selectionPixels;
            layer_w = lm.width;

            redo_selection = new byte[undo_selection.length];

            if (all_selection_pixels) {
              System.arraycopy(undo_selection, 0, selection_pixels, 0, lm.length);
            } else {
              row = h;
              while (--row >= 0) {
                index = row * w;
                src_index = (row + y) * layer_w + x;
                System.arraycopy(undo_selection, index, selection_pixels, src_index, w);
              }
            }

            // Restores the saved rectangle; redo takes the live rectangle back before deselecting.
            lm.select_man.selectionRectangle = selection_rectangle;
            lm.select_man.img_pan.setSelection(true, false, selection_rectangle);
            selection_rectangle = null;

            break;
        }

        can_undo = false;
        can_redo = true;

        pixels = null;
        selection_pixels = null;

        // For partial captures this is the captured region. Otherwise it holds whatever the
        // constructor left in x, y, w and h, which is the whole canvas size for the constructors
        // taking only a layer id or a destination.
        return new Rectangle(x, y, w, h);
    }

    /**
     * Mirror of undo: returns null unless undo ran last, reapplies the action, and returns the
     * same rectangle.
     */
    public Rectangle redo () {
        if (!can_redo) {
          return null;
        }
        switch (type) {
          case SELECT_DRAW_ACTION:
          case LAYERSEL_DRAW_ACTION:
            do_reflective_undoredo();
            selection_pixels = lm.select_man.selectionPixels;
            layer_w = lm.width;

            // The live bytes become the new undo_selection so a later undo swaps them back.
            undo_selection = new byte[redo_selection.length];

            if (all_selection_pixels) {
              index = lm.length;
              while (--index >= 0) {
                undo_selection[index] = selection_pixels[index];
                selection_pixels[index] = redo_selection[index];
              }
            } else {
              row = h;

              while (--row >= 0) {
                index = row * w;
                src_index = (row + y) * layer_w + x;

                col = w;

                while (--col >= 0) {
                    undo_selection[index + col] = selection_pixels[src_index + col];
                    selection_pixels[src_index + col] = redo_selection[index + col];
                }
              }
            }

            redo_selection = null;
            if (type != LAYERSEL_DRAW_ACTION) {
              break;
            }
            // fall through: a layer and selection draw also reapplies the layer pixels
          case DRAW_ACTION:
          case LAYER_MOVE_ACTION:
            pixels = lm.layers[layerid].pl.pixels;
            layer_w = lm.width;

            undo_pixels = new int[redo_pixels.length];

            if (all_pixels) {
              index = lm.length;
              while (--index >= 0) {
                undo_pixels[index] = pixels[index];
                pixels[index] = redo_pixels[index];
              }
              lm.newPixels();
            } else {

              row = h;

              while (--row >= 0) {
                index = row * w;
                src_index = (row + y) * layer_w + x;

                col = w;

                while (--col >= 0) {
                    undo_pixels[index + col] = pixels[src_index + col];
                    pixels[src_index + col] = redo_pixels[index + col];
                }
              }

              lm.newPixels(x, y, w, h);
            }

            lm.layers[layerid].updateThumb();

            redo_pixels = null;
            break;
          case ADD_LAYER_ACTION: //Add Layer canvas
            // Re-creates the added layer as an empty canvas at layerid + 1, under the name saved
            // by undo.
            int[] empty_canvas = new int[lm.length];
            PixelLayer pl = new PixelLayer(empty_canvas);
            LayerHandler layer_tmp = new LayerHandler(layerid + 1, lm.layerList, lm, pl);
            layer_tmp.layerName = layer_name;
            lm.add(layer_tmp, layerid + 1);
            lm.selectLayer (layer_tmp);
            break;
          case DELETE_LAYER_ACTION: //Delete Layer canvas
            // Recaptures the layer before removing it so the next undo has a clone to rebuild.
            old_layer = lm.layers[layerid].pl.getClone();
            lm.remove(lm.layers[layerid]);
            break;
          case CLONE_LAYER_ACTION: //Clone Layer canvas
            // Clones the source layer again now, so the copy reflects layerid's current pixels.
            LayerHandler t = new LayerHandler(layerid + 1, lm.layerList, lm, lm.layers[layerid].pl.getClone());
            t.layerName = layer_name;
            lm.add(t, layerid + 1);
            lm.selectLayer (t);
            lm.newPixels();
            break;
          case MERGE_LAYER_ACTION:
            // Recaptures both halves of the merge, then merges upper into lower and removes the
            // upper layer, matching what undo reverses.
            set_pixels2(); //Layer Merge
            old_layer = lm.layers[layerid].pl.getClone();

            lm.mergeLayers(lm.layers[layerid].pl, lm.layers[layerid - 1].pl);
            lm.remove(lm.layers[layerid]);
            lm.layers[layerid - 1].updateThumb();
            break;
          case LAYER_VISIBILITY_ACTION:
          case LAYER_OPACITY_ACTION:
          case LAYER_ORDER_ACTION:
          case LAYER_MIX_TYPE_ACTION:
          case BACKGROUND_CHANGE_ACTION:
            do_reflective_undoredo();
            break;
          case DESELECT_ACTION:
            // Keeps the live rectangle for the next undo, then clears the selection through the
            // manager.
            selection_rectangle = lm.select_man.selectionRectangle;
            lm.select_man.deselect();
            break;
        }

        can_undo = true;
        can_redo = false;

        pixels = null;

        return new Rectangle(x, y, w, h);
    }
}
