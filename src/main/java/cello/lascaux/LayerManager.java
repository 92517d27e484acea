/*
 * Keeps a stack of equal-sized layers of ARGB int pixels, with index 0 at the bottom, plus one
 * temporary layer that strokes and moves are drawn into before they are merged into a real layer.
 * combine blends the visible layers bottom to top over an opaque background into combined_pixels,
 * which a MemoryImageSource shares with combined_image; newPixels runs it over the image or a
 * rectangle. Editor-panel buttons, the opacity slider, the mix combo and list drags each record an
 * UndoState (and an animation stroke when an animation manager exists) and then change the layers
 * through add, remove, merge or select. The mergeTemporary methods write the temporary layer into
 * the layer at temp_position, honouring the selection, the colour mask and the mix type. A move
 * runs initializeMove, then moveToTemp once per new offset, then getFinishRect and finishMove.
 */
package cello.lascaux;

import cello.lui.DragEvent;
import cello.lui.DragListener;
import cello.lui.ImageIcon;
import cello.lui.LifeListener;
import cello.lui.TitleBorder;
import cello.lui.lButton;
import cello.lui.lComboBox;
import cello.lui.lComponent;
import cello.lui.lList;
import cello.lui.lPanel;
import cello.lui.lSlider;
import cello.lui.lToggleButton;
import cello.lui.tools.HoverListener;
import cello.lui.tools.LanguageHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.util.EventObject;
import java.util.Hashtable;

/**
 * Every listener method here dispatches on the event source, so one instance serves the layer
 * list, the five editor buttons, the opacity slider and the mix combo.
 */
public class LayerManager implements ActionListener, ItemListener, AdjustmentListener, DragListener, LifeListener
{
    /**
     * Created by setup in animated mode with full-buffer updates off, so later newPixels calls can
     * push either the whole frame or one rectangle.
     */
    MemoryImageSource mis;
    public  Image combined_image;
    /**
     * Default ARGB model, so every pixel int is read with alpha in bits 24 to 31 and red, green,
     * blue below it.
     */
    ColorModel cm = ColorModel.getRGBdefault();
    /**
     * Slots from layer_count upward are null, and add and remove keep each entry's layerID equal
     * to its index.
     */
    LayerHandler layers[];
    
    /**
     * Output of combine, handed to mis without a copy, so writing it and calling mis.newPixels is
     * how the image changes.
     */
    int combined_pixels[];
    int temporary_pixels[];
    /**
     * One row of zeros, width long, copied over rows of the temporary layer to clear them.
     */
    int blankPixels[];
    PixelLayer temp_layer;
    /**
     * Index of the layer the temporary layer is drawn over in combine and merged into; -1 means
     * none, which makes combine ignore the temporary layer and both mergeTemporary methods return
     * at once.
     */
    int temp_position = -1;
    
    /**
     * Points at the pixels of the selected layer (selectLayer) or of the merge target (rectangular
     * mergeTemporary); area mix types read neighbours from it.
     */
    RasterEffects re_active;
    RasterEffects re_temp;
    UndoManager undo_manager;
    AnimationManager ani_man;
    /**
     * Not assigned in this class; while it is null or its selectionRectangle is null, all
     * selection masking is skipped.
     */
    SelectionManager select_man;
    
    /**
     * When false, merges and compositing ignore the selection even if one exists.
     */
    boolean enable_selection_mask = true;
    
    /**
     * setup ORs 0xff000000 into it, so it is opaque and every pixel in combine starts from a solid
     * colour.
     */
    public int background = 0xffffffff;
    
    /**
     * Kept in step with current_layer_index by selectLayer and add.
     */
    LayerHandler current_layer = null;
    int current_layer_index = 0;
    int layer_size          = 0;   // capacity of the layers array
    int layer_count         = 0;   // number of actual layers left
    
    int width;
    int height;
    int length;
    lList layerList;
    Component component = null;
    
    public String restore_id;
    public String load_image;
    
    // GUI stuff
    
    lSlider edit_opacity;
    TitleBorder edit_border;
    lButton edit_delete;
    lButton edit_clone;
    lButton edit_mergedown;
    lButton edit_add;
    lComboBox edit_mix_type;
    lToggleButton edit_preserve_transparency;
    LanguageHandler lang;
    HoverListener   hl;
    lPanel layer_editor_panel;
    
    /**
     * Set by doPreserveTransparency; while true, the temporary layer preserves transparency even
     * with the toggle unpressed.
     */
    boolean force_transparency = false;
    
    /**
     * Set by the first slider adjustment and cleared in lifeFinished, so one drag of the slider
     * yields one undo state.
     */
    protected boolean adjusting_opacity = false; // don't record multiple opacity events
    
    /**
     * Source of default names "Layer n"; incremented for each layer created, reset only by setup,
     * so numbers are not reused after a delete.
     */
    int layer_number = 1;
    /**
     * While true, both newPixels methods return without compositing; itemDragged sets it around
     * its remove and add.
     */
    boolean cancel_pixels = false;
    
    public int mask = 0;        // the mask color
    public int mask_type = MASK_NONE;   // MASK_NONE, MASK_NORMAL or MASK_REVERSE
    /**
     * With MASK_NORMAL opaque pixels of the mask colour are left untouched; with MASK_REVERSE only
     * pixels of the mask colour receive paint.
     */
    public static final int MASK_NONE    = 0;
    public static final int MASK_NORMAL  = 1;
    public static final int MASK_REVERSE = 2;
    
    
    boolean move_last_visible = true;
    /**
     * True when the move keeps the pixels at their old position.
     */
    boolean copy_move = false;
    /**
     * Temporary-layer settings saved by initializeMove and put back by finishMove.
     */
    int move_last_opacity = 255;
    int move_last_mix_type = PixelLayer.MIX_NORMAL;
    boolean move_last_preserve_transparency = false;
    /**
     * Last offset handed to moveToTemp; the same offset again returns null without work.
     */
    int ldx = 0, ldy = 0;
    /**
     * Clipped area of the temporary layer that holds moved pixels; cleanMove zeroes it.
     */
    Rectangle lastMove = null;
    
    boolean last_update = true;
    
    public LayerManager(Component comp, LanguageHandler lh, HoverListener hl, 
                        AnimationManager ani_man, UndoManager undo, lList layerList, 
                        int background, int width, int height, int layer_size)
    {
        // Built before setup because the size setup writes their width, height and pixel arrays.
        re_active = new RasterEffects(null, width, height);
        re_temp = new RasterEffects(null, width, height);
        temp_layer = new PixelLayer(null);
        undo_manager = undo;
        this.ani_man = ani_man;
        
        // Component and list come first, because the size setup creates the image from the
        // component and adds rows to layerList.
        setup(comp, lh, hl, layerList);
        setup(width, height, background, layer_size);
    }
    
    public void setup(Component comp, LanguageHandler lh, HoverListener hl, 
                      lList layerList)
    {
        // Clearing the panel reference makes the next createLayerEditor call build a new panel.
        this.component = comp;
        this.layerList = layerList;
        lang = lh;
        this.hl = hl;
        layer_editor_panel = null;
        
        // Registers for row selection and drag reordering of the layer list.
        layerList.addItemListener(this);
        layerList.addDragListener(this);
    }
    
    public void setup(int width, int height, int background, int layer_size)
    {
        // Removes every layer from the top down, which takes remove's fast path each time; width,
        // height and length change only after this loop, so the recompositing each remove triggers
        // still indexes the old buffers with matching sizes.
        layer_number = 1; // reset layer numbers
        
        while(layer_count > 0)
            remove(layers[layer_count - 1]);
        
        this.width = width;
        this.height = height;
        length = width * height;
        // For example 0x336699 becomes 0xff336699.
        this.background = 0xff000000 | background;
        
        // One slot more than the requested count, so with 3 layers capacity is 4 and add keeps a
        // free slot; the fourth add then grows it to 4 + 2 = 6.
        this.layer_size = layer_size + 1;
        temporary_pixels = new int[length];
        temp_layer.set(temporary_pixels);
        
        layer_count = 0;
        layers = new LayerHandler[this.layer_size];
        
        // Each call appends an empty layer on top, and the first one added is selected by
        // addLayer.
        while(--layer_size >= 0)
        {
            addLayer();
        }
        
        // The bottom layer becomes current and re_active is pointed at its pixels below.
        current_layer = layers[0];
        
        combined_pixels = new int[length];
        blankPixels = new int[width];
        // The composite starts as plain background until the next newPixels.
        AdvancedColor.clearBuffer(combined_pixels, this.background);
        mis = new MemoryImageSource(width, height, cm, 
                                    combined_pixels, 0, width);
        mis.setAnimated(true);
        mis.setFullBufferUpdates(false);
        // Needs the component set by the first setup, which is why the constructor runs that one
        // first.
        combined_image = component.createImage(mis);
        re_active.width = width;
        re_active.height = height;
        re_active.pixels = current_layer.pl.pixels;
        
        re_temp.width = width;
        re_temp.height = height;
        re_temp.pixels = temp_layer.pixels;
    }
    
    public RasterEffects getActiveRE()
    {
        return re_active;
    }
    
    public RasterEffects getTemporaryRE()
    {
        return re_temp;
    }
    
    public PixelLayer getTemporaryPL()
    {
        return temp_layer;
    }
    
    /**
     * Creates and returns the layer editor panel.
     */
    
    public Container createLayerEditor(lascaux main_frame, LanguageHandler lh, 
                                       HoverListener hl)
    {
        // Builds the panel once; later calls only refresh lang and hl and return the same panel.
        // Row 0 holds five icon buttons in columns 0 to 4, row 1 the opacity slider and row 2 the
        // mix combo, each spanning the five columns; every control reports back to this object.
        Hashtable translations;
        
        this.hl = hl;
        lang = lh;
        
        if(layer_editor_panel != null)
            return layer_editor_panel; // one layer editor pane allowed
        
        layer_editor_panel = new lPanel();
        
        translations = new Hashtable();
        // The border title is the translated template with the current layer's name filled in;
        // selectLayer rewrites it on each change.
        translations.put("layer", current_layer.layerName);
        
        layer_editor_panel.addBorder(edit_border = new TitleBorder
                                     (lh.get("boxes.edit_layer", translations)));
        
        final GridBagConstraints c = new GridBagConstraints();
        
        layer_editor_panel.setLayout(new GridBagLayout());
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        
        layer_editor_panel.add(edit_add = new lButton(new ImageIcon(main_frame.getJarImage
                                                       ("/cello/icons/lay_add.gif"))), c);
        edit_add.loadMnemonic();
        edit_add.addActionListener(this);
        hl.add(edit_add, lh.get("tips.lay_add"));
        c.gridx++;
        layer_editor_panel.add(edit_delete = new lButton(new ImageIcon(main_frame.getJarImage
                                                                       ("/cello/icons/lay_delete.gif"))), c);
        edit_delete.addActionListener(this);
        edit_delete.loadMnemonic();
        hl.add(edit_delete, lh.get("tips.lay_delete"));
        // Deleting is offered only while more than one layer exists.
        edit_delete.setEnabled(layer_count > 1);
        c.gridx++;
        layer_editor_panel.add(edit_clone = new lButton(new ImageIcon(main_frame.getJarImage
                                                                      ("/cello/icons/lay_clone.gif"))), c);
        edit_clone.loadMnemonic();
        edit_clone.addActionListener(this);
        hl.add(edit_clone, lh.get("tips.lay_clone"));
        c.gridx++;
        layer_editor_panel.add(edit_mergedown = new lButton(new ImageIcon(main_frame.getJarImage
                                                                          ("/cello/icons/lay_merge.gif"))), c);
        edit_mergedown.addActionListener(this);
        edit_mergedown.loadMnemonic();
        hl.add(edit_mergedown, lh.get("tips.lay_merge"));
        // Starts disabled whatever the current layer is; selectLayer enables it for any layer
        // above the bottom.
        edit_mergedown.setEnabled(false);
        c.gridx++;
        layer_editor_panel.add(edit_preserve_transparency = new lToggleButton(new ImageIcon(main_frame.getJarImage
                                                                                            ("/cello/icons/lay_trans.gif"))), c);
        edit_preserve_transparency.addActionListener(this);
        edit_preserve_transparency.loadMnemonic();
        hl.add(edit_preserve_transparency, lh.get("tips.lay_preserve_trans"));
        
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 5;
        // Range 0 to 255 matches the per-layer opacity, starting at the current layer's value.
        layer_editor_panel.add(edit_opacity = new lSlider(0, 255, current_layer.pl.opacity), c);
        edit_opacity.setPreferredSize(100, 15);
        edit_opacity.addAdjustmentListener(this);
        // The life listener lets lifeFinished mark the end of a drag so the next adjustment
        // records a new undo state.
        edit_opacity.addLifeListener(this);
        hl.add(edit_opacity, lh.get("tips.lay_opacity"));
        
        c.gridwidth = 5;
        c.gridx = 0;
        c.gridy++;
        // The entry order must match the PixelLayer mix constants, because the selected index is
        // passed straight to setMixType and setSelection is given the layer's mix_type.
        layer_editor_panel.add(edit_mix_type = new lComboBox(new String[]{lh.get("mix.normal"), 
                                                                          lh.get("mix.behind"),
                                                                          lh.get("mix.multiply"),
                                                                          lh.get("mix.divide"),
                                                                          lh.get("mix.screen"),
                                                                          lh.get("mix.overlay"),
                                                                          lh.get("mix.difference"), 
                                                                          lh.get("mix.add"),
                                                                          lh.get("mix.subtract"),
                                                                          lh.get("mix.darken"),
                                                                          lh.get("mix.lighten")}), c);

        edit_mix_type.addItemListener(this);
        // The second entry is disabled in the drop-down list, so it cannot be picked here.
        edit_mix_type.getList().getComponent(1).setEnabled(false);
        edit_mix_type.setSelection(current_layer.pl.mix_type);
        hl.add(edit_mix_type, lh.get("tips.lay_mix"));

        return layer_editor_panel;
    }
    
    // DragListener
    
    public void itemDragged(DragEvent e)
    {
        // Rows are listed top layer first, so a drop at row r means array index layer_count - r -
        // 1; with 4 layers, row 0 is index 3 and row 3 is index 0.
        Object source = e.getSource();
        
        if(source instanceof LayerHandler.LayerListItem)
        {
            LayerHandler lh = ((LayerHandler.LayerListItem) source).getLH();
            
            final int dest = layer_count - e.getNewPosition() - 1;
            final int src = lh.layerID;
            
            // A drop at the same index records nothing.
            if(lh.layerID == dest)
                return;
            
            // Undo and animation record the move before any change, with source and destination
            // indices.
            undo_manager.addState(new UndoState(lang, this, UndoState.LAYER_ORDER_ACTION, src, dest));
            
            if(ani_man != null)
                ani_man.layerStroke(AnimationStroke.orderLayer(src,dest));
            
            // Blocks the recompositing remove and add would do on the in-between state; one
            // newPixels follows.
            cancel_pixels = true;
            // Removing first shifts the higher layers down, so dest indexes the shortened array:
            // moving index 0 to 3 of 4 layers leaves 3 layers, and add(lh, 3) then appends on top.
            remove(lh);
            add(lh, dest);
            
            // A move between indices 0 and 1 also refreshes the moved layer's thumbnail, on top of
            // the refresh add and remove give the layer they shift through index 1.
            if((src == 0 && dest == 1) || (src == 1 && dest == 0))
                lh.updateThumb();
            
            cancel_pixels = false;
            newPixels();
            
        }
    }
    
    public void doDeleteLayer()
    {
        // The undo state takes the index before removal; remove then selects the layer below, or
        // the new bottom.
        undo_manager.addState(new UndoState(lang, this, UndoState.DELETE_LAYER_ACTION, current_layer_index));
        remove(current_layer);
    }
    
    public void doCloneLayer()
    {
        undo_manager.addState(new UndoState(lang, this, UndoState.CLONE_LAYER_ACTION, current_layer_index));
        
        // Inserted directly above the current layer, shifting any higher layers up by one.
        final LayerHandler clone = addLayer(current_layer.pl.getClone(), current_layer_index + 1);
        
        // Visibility is copied on the handler here.
        clone.visible = current_layer.visible;
        selectLayer(clone);
        // add recomposites only for a middle insert, so this call also covers a clone appended on
        // top.
        newPixels();
    }
    
    public void doMergeLayer()
    {
        // Callers must make sure current_layer_index is above 0, as actionPerformed does, because
        // layers[current_layer_index - 1] is read.
        undo_manager.addState(new UndoState(lang, this, UndoState.MERGE_LAYER_ACTION, current_layer_index));
        
        mergeLayers(current_layer.pl, layers[current_layer_index - 1].pl);
        // remove selects the layer below, which now holds the merged result, so its thumbnail is
        // refreshed next.
        remove(current_layer);
        current_layer.updateThumb();
    }
    
    public void doAddLayer()
    {
        undo_manager.addState(new UndoState(lang, this, UndoState.ADD_LAYER_ACTION, current_layer_index));
        // addLayer(int) appends when the index is above the top, and the new empty layer becomes
        // current.
        selectLayer(addLayer(current_layer_index + 1));
    }
    
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        
        // Each button records its animation stroke here, while the do methods record the undo
        // state themselves.
        if(src == edit_delete)
        {
            if(ani_man != null)
                ani_man.layerStroke(AnimationStroke.deleteLayer());
            
            doDeleteLayer();
        }
        else if(src == edit_clone)
        {
            if(ani_man != null)
                ani_man.layerStroke(AnimationStroke.cloneLayer());
            
            doCloneLayer();
        }
        else if(src == edit_mergedown)
        {
            // Merging down is only done above the bottom layer.
            if(current_layer_index > 0 && current_layer != null)
            {
                if(ani_man != null)
                    ani_man.layerStroke(AnimationStroke.mergeLayer());
                
                doMergeLayer();
            }
        }
        else if(src == edit_add)
        {
            if(ani_man != null)
                ani_man.layerStroke(AnimationStroke.addLayer());
            
            doAddLayer();
        }
        else if(src == edit_preserve_transparency)
        {
            // The layer's own flag follows the toggle, and passing false drops any forced
            // override.
            current_layer.pl.preserve_transparency = edit_preserve_transparency.isPressed();
            doPreserveTransparency(false);
        }
    }
    
    public void doPreserveTransparency(boolean override)
    {
        force_transparency = override;
        // Reads the editor toggle, so the layer editor must have been built before this is called.
        temp_layer.preserve_transparency = edit_preserve_transparency.isPressed() || force_transparency;
    }
    
    public void lifeStarted(EventObject ev)
    {
        
    }
    
    public void lifeFinished(EventObject ev)
    {
        // Ends one opacity drag; the next slider change records a new undo state.
        if(ev.getSource() == edit_opacity)
            adjusting_opacity = false;
    }
    
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        if(e.getSource() == edit_opacity)
        {
            // Only the first event of a drag records undo and animation, so the animation stroke
            // carries just the first value of the drag.
            if(!adjusting_opacity)
            {
                undo_manager.addState(new UndoState(lang, this, UndoState.LAYER_OPACITY_ACTION, current_layer_index));
                
                if(ani_man != null)
                    ani_man.layerStroke(AnimationStroke.setLayerOpacity(current_layer_index, e.getValue()));
            }
            
            adjusting_opacity = true;
            // Every event, the first included, applies the value to the current layer.
            current_layer.setOpacity(e.getValue());
        }
    }
    
    public final void itemStateChanged(ItemEvent e)
    {
        if(e.getSource() == layerList)
        {
            if(e.getStateChange() == ItemEvent.SELECTED)
            {
                // Only SELECTED events change the layer; deselection of the old row is ignored.
                final Object item = e.getItem();
                if(item instanceof LayerHandler.LayerListItem)
                {
                    selectLayer(((LayerHandler.LayerListItem) item).getLH());
                    if(ani_man != null)
                        ani_man.setLayer(current_layer_index);
                }
            }
        }
        else if(e.getSource() == edit_mix_type)
        {
            // Undo is recorded before the mix type changes; the combo index is used as the mix
            // type.
            undo_manager.addState(new UndoState(lang, this, UndoState.LAYER_MIX_TYPE_ACTION, current_layer_index));
            current_layer.setMixType(edit_mix_type.getSelection());
            
            if(ani_man != null)
                ani_man.layerStroke(AnimationStroke.setLayerMixType(current_layer_index, edit_mix_type.getSelection()));
        }
    }
    
    /**
     * Select a different layer.
     */
    
    public final void selectLayer(LayerHandler layer)
    {
        // Reselecting the same layer does nothing; if the list reports the selection below back
        // through itemStateChanged, this check ends the re-entry because current_layer is already
        // set.
        if(current_layer == layer)
            return;
        
        if(current_layer != null)
            current_layer.setSelected(false);
        
        current_layer = layer;
        // Taken from the handler, so add and remove reassign layerIDs before they select.
        current_layer_index = current_layer.layerID;
        current_layer.setSelected(true);
        re_active.pixels = current_layer.pl.pixels;
        // The list is told which row to highlight, keeping list and array in step.
        layerList.selectSingleItem(layer.item);
        
        // Each editor control is null until createLayerEditor runs, so each is updated only if it
        // exists.
        if(edit_border != null)
        {
            Hashtable translations = new Hashtable();
            translations.put("layer", current_layer.layerName);
            edit_border.setText(lang.get("boxes.edit_layer", translations));
        }
        if(edit_opacity != null)
            edit_opacity.setValue(current_layer.pl.opacity);
        if(edit_delete != null)
            edit_delete.setEnabled(layer_count > 1);
        // Merge down is enabled for any layer above the bottom.
        if(edit_mergedown != null)
            edit_mergedown.setEnabled(current_layer != layers[0]);
        if(edit_mix_type != null)
            edit_mix_type.setSelection(current_layer.pl.mix_type);
        if(edit_preserve_transparency != null)
            edit_preserve_transparency.setPressed(current_layer.pl.preserve_transparency);
        
        // Set from the layer's flag alone, without the toggle or the forced override.
        temp_layer.preserve_transparency = current_layer.pl.preserve_transparency;
    }
    
    public final void setTempLayer(boolean on)
    {
        // Records an index, not a handler, so the temporary layer goes with whatever layer sits at
        // that index.
        temp_position = (on) ? current_layer_index : -1;
    }
    
    /**
     * Add a layer to the end of the list.
     *
     * @see #addLayer(int)
     */
    
    public LayerHandler addLayer(PixelLayer value)
    {
        // Created with id layer_count, the slot above the top, and named with the next number.
        final LayerHandler layer = new LayerHandler(layer_count, layerList, this, value);
        
        layer.layerName = "Layer " + layer_number++;
        
        add(layer);
        
        return layer;
    }
    
    /**
     * Add a layer to the list at a given position.
     *
     * @param id the layer number at which to insert the item.
     */
    
    public LayerHandler addLayer(PixelLayer value, int id)
    {
        // add shifts the layers at and above id up by one, or appends when id is at or above
        // layer_count.
        final LayerHandler layer = new LayerHandler(id, layerList, this, value);
        
        layer.layerName = "Layer " + layer_number++;
        
        add(layer, id);
        
        return layer;
    }
    
    /**
     * Get and combine all new pixels.
     */
    
    public final void newPixels()
    {
        // Recomposites every pixel, from the last offset to the first, then tells mis the whole
        // frame changed with a frame notification.
        if(cancel_pixels)
            return;
        
        int i = length;
        
        while(--i >= 0)
            combine(i);
        
        mis.newPixels(0, 0, width, height, true);
    }
    
    /**
     * Get and combine a rectangular array of new pixels.
     */
    
    public final void newPixels(int x, int y, int width, int height)
    {
        if(cancel_pixels)
            return;
        
        // Empty rectangles and ones starting past the right or bottom edge are dropped.
        if(width <= 0 || height <= 0 || x > this.width || y > this.height)
        {
            return;
        }
        
        int row_offset = 0;
        
        // A left overhang shortens the width: x = -5 with width 20 becomes x = 0, width 15; if
        // nothing is left, the call returns.
        if(x < 0)
            if((width += x) <= 0)
                return;
            else
                x = 0;
        if(y < 0)
            if((height += y) <= 0)
                return;
            else
                y = 0;
        
        // Clipped to the right and bottom edges, so combine is only called for offsets inside the
        // image.
        if(x + width > this.width)
            width = this.width - x;
        if(y + height > this.height)
            height = this.height - y;
        
        int i = height;
        
        while(--i>=0)
        {
            // Row-major offset of the first pixel of this row within the rectangle.
            row_offset = ((i + y)*this.width)+x;
            
            int j = width;
            
            while(--j>=0)
            {
                combine(row_offset + j);
            }
        }
        
        // Sends only the rectangle, without a frame notification.
        mis.newPixels(x, y, width, height, false);
    }
    
    /*
     * Merges the temporary layer into the target using an area mix type.
     */
    
    private final void mergeTemporaryMix(PixelLayer target, int mix_type, int opacity)
    {
        // mix_pixel_area reads neighbouring pixels from re_active, so results go to a separate
        // array and replace target only after every pixel is computed; when re_active points at
        // target, writing in place would feed blurred pixels back into their neighbours.
        final int new_pixels[] = new int[length];
        int mask_alpha;
        int alpha;
        int pixel_alpha;
        int pixel, tpixel;
        int row_offset;
        
        for(int y = height; --y >= 0;)
        {
            row_offset = y * width;
            
            for(int x = width; --x >= 0;)
            {
                final int offset = x + row_offset;
                
                pixel = target.pixels[offset];
                pixel_alpha = (pixel>>24) & 0xFF;
                alpha = opacity;
                
                // Selection strength scales opacity, e.g. 255 at selection 128 gives 127;
                // unselected pixels keep their value.
                if(enable_selection_mask && select_man != null && select_man.selectionRectangle != null)
                {
                    mask_alpha = select_man.selectionPixels[offset] & 0xFF;
                    
                    if(mask_alpha == 0) // none
                    {
                        new_pixels[offset] = pixel;
                        continue;
                    }
                    else if(mask_alpha < 255)
                        alpha = (alpha * mask_alpha) >> 8;
                }
                
                if(alpha == 0)
                {
                    new_pixels[offset] = pixel;
                    continue;
                }
                
                // Same three-way mask test as in mergeTemporary; pixels in the mask branch that
                // fail the inner test stay as they are.
                if(mask_type != MASK_NONE &&
                   (mask_type != MASK_NORMAL || ((pixel & 0xFFFFFF) == (mask & 0xFFFFFF) && pixel_alpha > 0)) &&
                   (mask_type != MASK_REVERSE || pixel != mask))
                {
                    if(pixel_alpha < 255 && (pixel & 0xFFFFFF) == (mask & 0xFFFFFF))
                    {
                        if(mask_type == MASK_NORMAL)
                        {
                            tpixel = temp_layer.pixels[offset];
                            mask_alpha = (tpixel>>24) & 0xFF;
                            
                            if(alpha < 255) tpixel |= ((pixel_alpha * alpha) >> 8)<<24;
                            
                            if(mask_alpha != 0)
                            {
                                // The area result at (x, y) replaces the pixel, with strength from
                                // the temporary alpha.
                                pixel = mix_pixel_area(x, y, mask_alpha, mix_type);
                                
                                // Keeps target's alpha byte and takes only the new colour.
                                if(temp_layer.preserve_transparency)
                                    pixel = (pixel&0xFFFFFF)|(target.pixels[offset]&0xFF000000);
                            }
                        }
                        else // preserve alpha mask
                        {
                            mask_alpha = (temp_layer.pixels[offset]>>24) & 0xFF;
                            
                            if(alpha < 255) mask_alpha = (mask_alpha * alpha) >> 8;
                            if(pixel_alpha < 255) mask_alpha = (pixel_alpha * mask_alpha) >> 8;
                            
                            if(mask_alpha != 0)
                            {
                                pixel = mix_pixel_area(x, y, mask_alpha, mix_type);
                                
                                if(temp_layer.preserve_transparency)
                                    pixel = (pixel&0xFFFFFF)|(target.pixels[offset]&0xFF000000);
                            }
                        }
                    }
                }
                else // mix normally to this layer
                {
                    mask_alpha = (temp_layer.pixels[offset]>>24) & 0xFF;
                    
                    if(alpha < 255) mask_alpha = (mask_alpha * alpha) >> 8;
                    
                    if(mask_alpha != 0)
                    {
                        pixel = mix_pixel_area(x, y, mask_alpha, mix_type);
                        
                        if(temp_layer.preserve_transparency)
                            pixel = (pixel & 0xFFFFFF) | (target.pixels[offset] & 0xFF000000);
                    }
                }
            
                new_pixels[offset] = pixel;
            }
        }
        
        System.arraycopy(new_pixels, 0, target.pixels, 0, length);
    }
    
    /** Merge the temporary pixels to the current layer.
      */
    
    public final void mergeTemporary()
    {
        // Nothing happens unless setTempLayer attached the temporary layer to a layer.
        if(temp_position < 0 || temp_layer == null)
            return;
        if(layers[temp_position] == null)
            return;
        
        final PixelLayer target = layers[temp_position].pl;
        int tpixel, pixel;
        int alpha;
        int tempalpha;
        int pixel_alpha;
        int mask_alpha = 255;
        int mix_type = 0;
        int opacity;
        
        opacity = temp_layer.opacity;
        mix_type = temp_layer.mix_type;
        
        // A fully transparent temporary layer changes nothing.
        if(opacity == 0)
            return;
        
        // Area mix types need neighbouring pixels and go through the buffered merge.
        if(mix_type >= PixelLayer.MIX_AREA) // area mix types (blur, sharpen)
        {
            mergeTemporaryMix(target, mix_type, opacity);
            // Signals mis for the whole frame; combined_pixels itself is not recomputed here.
            mis.newPixels(0, 0, width, height, false);
            return;
        }
        
        int i = length;
                
        while(--i >= 0)
        {
            // Pixels skipped by continue keep their value, since target is written in place.
            pixel = target.pixels[i];
            pixel_alpha = (pixel >>24) & 0xFF;
            alpha = opacity;
            
            // Selection strength scales opacity: opacity 200 at selection 128 gives 200 * 128 >> 8
            // = 100; unselected pixels are skipped.
            if(enable_selection_mask && select_man != null && select_man.selectionRectangle != null)
            {
                mask_alpha = select_man.selectionPixels[i] & 0xFF;
                
                if(mask_alpha == 0)
                    continue;
                else if(mask_alpha < 255)
                    alpha = (alpha * mask_alpha) >> 8;
            }
                
            if(alpha == 0)
                continue;
            
            // With mask 0xFF0000FF and MASK_NORMAL, pixel 0xFF0000FF enters this branch but fails
            // the inner test and stays, 0x800000FF takes the inner path and 0xFFFF0000 is mixed
            // normally; with MASK_REVERSE, 0xFF0000FF is mixed normally, 0x800000FF takes the
            // inner path and 0xFFFF0000 stays.
            if(mask_type != MASK_NONE &&
               (mask_type != MASK_NORMAL || ((pixel & 0xFFFFFF) == (mask & 0xFFFFFF) && pixel_alpha > 0)) &&
               (mask_type != MASK_REVERSE || pixel != mask))
            {
                if(pixel_alpha < 255 && (pixel & 0xFFFFFF) == (mask & 0xFFFFFF))
                {
                    if(mask_type == MASK_NORMAL)
                    {
                        tpixel = temp_layer.pixels[i];
                        tempalpha = (tpixel>>24) & 0xFF;
                        
                        // The zero test below still uses the temporary alpha read before this
                        // change.
                        if(alpha < 255) tpixel |= ((pixel_alpha * alpha) >> 8)<<24;
                        if(tempalpha == 0) continue;
                        if(mix_type > 0) tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                        
                        // Blended with the layer pixel first and the layer pixel's own alpha as
                        // the weight.
                        pixel = AdvancedColor.transparency3(pixel, tpixel, pixel_alpha);
                        
                        if(temp_layer.preserve_transparency)
                            target.pixels[i] = (pixel & 0xFFFFFF) | (target.pixels[i] & 0xFF000000);
                        else
                            target.pixels[i] = pixel;
                    }
                    else // preserve alpha mask
                    {
                        tpixel = temp_layer.pixels[i];
                        tempalpha = (tpixel>>24) & 0xFF;
                        
                        if(alpha < 255) tempalpha = (tempalpha * alpha) >> 8;
                        // Scaled by opacity and by the layer pixel's alpha: 255 at opacity 128 and
                        // pixel alpha 128 gives 127, then 63; the value only decides whether the
                        // pixel is touched.
                        if(pixel_alpha < 255) tempalpha = (pixel_alpha * tempalpha) >> 8;
                        if(tempalpha == 0) continue;
                        if(mix_type > 0) tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                        
                        // Colour comes from the temporary pixel, alpha stays that of the layer
                        // pixel.
                        tpixel = (tpixel & 0xFFFFFF)|(pixel_alpha<<24);
                        
                        if(temp_layer.preserve_transparency)
                            target.pixels[i] = (tpixel & 0xFFFFFF) | (target.pixels[i] & 0xFF000000);
                        else
                            target.pixels[i] = tpixel;
                    }
                }
            }
            else // mix normally to this layer
            {
                tpixel = temp_layer.pixels[i];
                tempalpha = (tpixel>>24) & 0xFF;
                
                // The temporary alpha is scaled by the selection-adjusted opacity, e.g. 200 at 128
                // gives 100.
                if(alpha < 255) tempalpha = (tempalpha * alpha) >> 8;
                if(tempalpha == 0) continue;
                if(mix_type > 0)
                    tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                
                // A fully opaque result replaces the pixel outright; anything less is blended by
                // that alpha.
                pixel = (tempalpha == 255) ? tpixel : AdvancedColor.transparency3(tpixel, pixel, tempalpha);
                                
                // With preserve_transparency only the colour changes and the layer keeps its
                // alpha.
                if(temp_layer.preserve_transparency)
                    target.pixels[i] = (pixel & 0xFFFFFF) | (target.pixels[i] & 0xFF000000);
                else
                    target.pixels[i] = pixel;
            }
        }
            
        mis.newPixels(0, 0, width, height, false);
    }
    
    /**
     * Takes opacity before mix_type, the reverse of the full-image overload, and works on a
     * rectangle already clipped by the caller.
     */
    private final void mergeTemporaryMix(PixelLayer target, int opacity, int mix_type,
                                         int x, int y, int width, int height)
    {
        final int new_pixels[] = new int[width*height];
        int pixel, tpixel;
        int alpha, tempalpha;
        int pixel_alpha;
        int mask_alpha = 255;
        int offset, noffset;
        
        for(int dy = height; --dy >= 0;)
        {
            for(int dx = width; --dx >= 0;)
            {
                // offset indexes the full image, noffset the rectangle-sized buffer.
                offset = (dy + y)*this.width + x + dx;
                noffset = dy*width + dx;
                pixel = target.pixels[offset];
                pixel_alpha = (pixel>>24) & 0xFF;
                alpha = opacity;
                
                // Unselected pixels are copied unchanged into the buffer.
                if(enable_selection_mask && select_man != null && select_man.selectionRectangle != null)
                {
                    mask_alpha = select_man.selectionPixels[offset] & 0xFF;
                    
                    if(mask_alpha == 0) // none
                    {
                        new_pixels[noffset] = pixel;
                        continue;
                    }
                    else if(mask_alpha < 255)
                        alpha = (alpha * mask_alpha) >> 8;
                }
                
                // Same three-way mask test as in mergeTemporary; pixels in the mask branch that
                // fail the inner test keep their value.
                if(mask_type != MASK_NONE &&
                   (mask_type != MASK_NORMAL || ((pixel & 0xFFFFFF) == (mask & 0xFFFFFF) && pixel_alpha > 0)) &&
                   (mask_type != MASK_REVERSE || pixel != mask))
                {
                    if(pixel_alpha < 255 && (pixel & 0xFFFFFF) == (mask & 0xFFFFFF))
                    {
                        if(mask_type == MASK_NORMAL)
                        {
                            tpixel = temp_layer.pixels[offset];
                            tempalpha = (tpixel>>24) & 0xFF;
                            
                            if(alpha < 255) tpixel |= ((pixel_alpha * alpha) >> 8)<<24;
                            
                            if(tempalpha != 0)
                            {
                                // Area functions take image coordinates, so the rectangle origin
                                // is added back.
                                pixel = mix_pixel_area(x+dx, y+dy, tempalpha, mix_type);
                                
                                if(temp_layer.preserve_transparency)
                                    pixel = (pixel&0xFFFFFF)|(target.pixels[offset]&0xFF000000);
                            }
                        }
                        else // preserve alpha mask
                        {
                            tempalpha = (temp_layer.pixels[offset]>>24) & 0xFF;
                            
                            if(alpha < 255) tempalpha = (tempalpha * alpha) >> 8;
                            tempalpha = (pixel_alpha * tempalpha) >> 8;
                            
                            if(tempalpha != 0)
                            {
                                pixel = mix_pixel_area(x+dx, y+dy, tempalpha, mix_type);
                                
                                if(temp_layer.preserve_transparency)
                                    pixel = (pixel&0xFFFFFF)|(target.pixels[offset]&0xFF000000);
                            }
                        }
                    }
                }
                else // mix normally to this layer
                {
                    tempalpha = (temp_layer.pixels[offset]>>24) & 0xFF;
                    
                    if(alpha < 255) tempalpha = (tempalpha * alpha) >> 8;
                    
                    if(tempalpha != 0)
                    {
                        pixel = mix_pixel_area(x+dx, y+dy, tempalpha, mix_type);
                        
                        if(temp_layer.preserve_transparency)
                            pixel = (pixel&0xFFFFFF)|(target.pixels[offset]&0xFF000000);
                    }
                }
            
                new_pixels[noffset] = pixel;
            }
        }
                
        // Copied back one row at a time, because rectangle rows are not contiguous in the image.
        for(int dy = height; --dy >= 0;)
            System.arraycopy(new_pixels, dy*width, 
                             target.pixels, (y+dy)*this.width + x, width);
    }
    
    /** Applies the temporary layer to the current layer within a rectangle.
     */
    
    public final void mergeTemporary(int x, int y, int w, int h)
    {
        // Nothing happens unless setTempLayer attached the temporary layer to a layer.
        if(temp_position < 0 || temp_layer == null)
            return;
        if(layers[temp_position] == null)
            return;
        
        if(w <= 0 || h <= 0 || x > width || y > height)
        {
            return;
        }
        
        final PixelLayer target = layers[temp_position].pl;
        // Area mix types below then read neighbours from the target layer.
        re_active.pixels = target.pixels;
        
        int tpixel, pixel;
        int alpha;
        int tempalpha;
        int pixel_alpha;
        int mask_alpha = 255;
        int mix_type = 0;
        int opacity;
        
        opacity = temp_layer.opacity;
        mix_type = temp_layer.mix_type;
        
        if(opacity == 0)
            return;
        
        // Clips the rectangle to the image; a rectangle wholly off an edge ends the call.
        if(x < 0) if((w += x) <= 0) return; else x = 0;
        if(y < 0) if((h += y) <= 0) return; else y = 0;
        if(x + w > width) w = width - x;
        if(y + h > height) h = height - y;
        
        // A full-size rectangle takes the full-image merge instead.
        if(w == width && h == height)
        {
            mergeTemporary();
            return;
        }
        else if(mix_type >= PixelLayer.MIX_AREA) // area mix types (blur, sharpen)
        {
            mergeTemporaryMix(target, opacity, mix_type, x, y, w, h);
            mis.newPixels(0, 0, width, height, false);
            return;
        }
            
        for(int dy = h; --dy >= 0;)
        {
            for(int dx = w; --dx >= 0;)
            {
                final int offset = (dy + y)*width + x + dx;
                alpha = opacity;
                
                // Unselected pixels keep their value; partial selection scales the opacity.
                if(enable_selection_mask && select_man != null && select_man.selectionRectangle != null)
                {
                    mask_alpha = select_man.selectionPixels[offset] & 0xFF;
                    
                    if(mask_alpha == 0) // none
                        continue;
                    else if(mask_alpha < 255)
                        alpha = (alpha * mask_alpha) >> 8;
                }
                
                pixel = target.pixels[offset];
                pixel_alpha = (pixel >>24) & 0xFF;
                
                // Same three-way mask test as in mergeTemporary; pixels in the mask branch that
                // fail the inner test keep their value.
                if(mask_type != MASK_NONE &&
                   (mask_type != MASK_NORMAL || ((pixel & 0xFFFFFF) == (mask & 0xFFFFFF) && pixel_alpha > 0)) &&
                   (mask_type != MASK_REVERSE || pixel != mask))
                {
                    if(pixel_alpha < 255 && (pixel & 0xFFFFFF) == (mask & 0xFFFFFF))
                    {
                        if(mask_type == MASK_NORMAL)
                        {
                            tpixel = temp_layer.pixels[offset];
                            tempalpha = (tpixel>>24) & 0xFF;
                            
                            if(alpha<255) tpixel |= ((pixel_alpha*alpha)>>8) << 24;
                            if(tempalpha == 0) continue;
                            if(mix_type > 0) tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                            
                            // Blended with the layer pixel first and the layer pixel's alpha as
                            // the weight.
                            tpixel = AdvancedColor.transparency3(pixel, tpixel, pixel_alpha);
                            
                            if(temp_layer.preserve_transparency)
                                target.pixels[offset] = (tpixel&0xFFFFFF)|(target.pixels[offset]&0xFF000000);
                            else
                                target.pixels[offset] = tpixel;
                        }
                        else // preserve alpha mask
                        {
                            tpixel = temp_layer.pixels[offset];
                            tempalpha = (tpixel>>24) & 0xFF;
                            
                            if(alpha < 255) tempalpha = (tempalpha * alpha) >> 8;
                            // Opacity and layer alpha both scale the temporary alpha, which here
                            // only decides whether the pixel is touched.
                            if(pixel_alpha < 255) tempalpha = (pixel_alpha * tempalpha) >> 8;
                            if(tempalpha == 0) continue;
                            if(mix_type > 0) tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                            
                            // The colour comes from the temporary pixel, the alpha from the layer
                            // pixel.
                            tpixel = (tpixel & 0xFFFFFF)|(pixel_alpha<<24);
                            
                            if(temp_layer.preserve_transparency)
                                target.pixels[offset] = (tpixel&0xFFFFFF)|(target.pixels[offset]&0xFF000000);
                            else
                                target.pixels[offset] = tpixel;
                        }
                    }
                }
                else // mix normally to this layer
                {
                    tpixel = temp_layer.pixels[offset];
                    tempalpha = (tpixel>>24) & 0xFF;
                    
                    if(alpha<255) tempalpha = (tempalpha * alpha) >> 8;
                    if(tempalpha == 0) continue;
                    if(mix_type > 0) tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                
                    // Fully opaque results replace the pixel; otherwise the two are blended by
                    // that alpha.
                    pixel = (tempalpha == 255) ? tpixel : AdvancedColor.transparency3(tpixel, pixel, tempalpha);
                    
                    if(temp_layer.preserve_transparency)
                        target.pixels[offset] = (pixel&0xFFFFFF)|(target.pixels[offset]&0xFF000000);
                    else
                        target.pixels[offset] = pixel;
                }
            }
        }
            
        // Signals mis for the whole frame, not just the rectangle; combined_pixels is not
        // recomputed here.
        mis.newPixels(0, 0, width, height, false);
    }
    
    /**
     * Draws top onto bottom in place, pixel by pixel, with top's opacity and mix type; a layer at
     * opacity 0 changes nothing.
     */
    public final void mergeLayers(PixelLayer top, PixelLayer bottom)
    {
        int pixel;
        int alpha;
        int opacity = 0;
        int i;
        
        opacity = top.opacity;
        
        if(opacity == 0)
            return;
        
        for(i = length; --i >= 0;)
        {
            pixel = top.pixels[i];
            // Below 255, pixel alpha is scaled by layer opacity: alpha 200 at opacity 128 gives
            // 200 * 128 >> 8 = 100.
            alpha = (opacity < 255) ? ((pixel>>24)&0xff) * opacity >> 8 : (pixel>>24)&0xff;
            if(alpha == 0)
                continue;
            // Mix types above 0 first combine the top pixel with the bottom one.
            if(top.mix_type > 0)
                pixel = mix_pixel_trans(pixel, bottom.pixels[i], top.mix_type);
            // A fully opaque pixel replaces the bottom one; any other alpha blends the two.
            bottom.pixels[i] = (alpha == 255) ? pixel : AdvancedColor.transparency3(pixel, bottom.pixels[i], alpha);
        }
        
        mis.newPixels(0, 0, width, height, false);
    }
    
    /**
     * Rectangle form of mergeLayers; the rectangle is clipped to the image first, and a full-size
     * result takes the full-image path.
     */
    public final void mergeLayers(PixelLayer top, PixelLayer bottom, int x, int y, int w, int h)
    {
        int pixel;
        int alpha;
        int opacity = 0;
        int offset;
        
        if(w <= 0 || h <= 0 || x > width || y > height)
            return;
        
        opacity = top.opacity;
        
        if(opacity == 0)
            return;
        
        if(x < 0) if((w += x) <= 0) return; else x = 0;
        if(y < 0) if((h += y) <= 0) return; else y = 0;
        if(x + w > width) w = width - x;
        if(y + h > height) h = height - y;
        
        if(w == width && h == height)
        {
            mergeLayers(top, bottom);
            return;
        }
        
        for(int dy = h; --dy >= 0;)
        {
            for(int dx = w; --dx >= 0;)
            {
                offset = (dy + y)*width + x + dx;
                pixel = top.pixels[offset];
                // Same opacity scaling as the full-image merge.
                alpha = (opacity < 255) ? ((pixel>>24)&0xff) * opacity >> 8 : (pixel>>24)&0xff;
                if(alpha == 0)
                    continue;
                if(top.mix_type > 0)
                    pixel = mix_pixel_trans(pixel, bottom.pixels[offset], top.mix_type);
                bottom.pixels[offset] = (alpha == 255) ? pixel : AdvancedColor.transparency3(pixel, bottom.pixels[offset], alpha);
            }
        }
        
        mis.newPixels(0, 0, width, height, false);
    }
    
    /**
     * Used by combine against the running composite, without an alpha check; normal, behind and
     * unknown types all return the upper pixel.
     */
    private final static int mix_pixel(int upper, int beneath, int mix_type)
    {
        switch(mix_type)
        {
            case PixelLayer.MIX_NORMAL:
            case PixelLayer.MIX_BEHIND:
                return upper;
            case PixelLayer.MIX_MULTIPLY:
                return AdvancedColor.multiply(upper, beneath);
            case PixelLayer.MIX_DIVIDE:
                return AdvancedColor.divide(upper, beneath);
            case PixelLayer.MIX_SCREEN:
                return AdvancedColor.screen(upper, beneath);
            case PixelLayer.MIX_OVERLAY:
                return AdvancedColor.overlay(upper, beneath);
            case PixelLayer.MIX_DIFFERENCE:
                return AdvancedColor.difference(upper, beneath);
            case PixelLayer.MIX_ADD:
                return AdvancedColor.additive(upper, beneath);
            case PixelLayer.MIX_SUBTRACT:
                return AdvancedColor.subtract(upper, beneath);
            case PixelLayer.MIX_DARKEN:
                return AdvancedColor.darken(upper, beneath);
            case PixelLayer.MIX_LIGHTEN:
                return AdvancedColor.lighten(upper, beneath);
        }
        
        return upper;
    }
    
    /**
     * Callers pass the upper or temporary pixel first and the pixel beneath second, so alpha here
     * is that of the pixel beneath. When it is 0, the upper pixel passes through unmixed. Case 1
     * blends the two by that alpha.
     */
    private final int mix_pixel_trans(int upper, int beneath, int mix_type)
    {
        final int alpha = (beneath>>24) & 0xFF;
        
        if(alpha == 0)
            return upper;
            
        switch(mix_type)
        {
            case PixelLayer.MIX_NORMAL:
                return upper;
            // Here behind passes the beneath pixel first, weighted by its own alpha.
            case PixelLayer.MIX_BEHIND:
            {
                return AdvancedColor.transparency3(beneath, upper, alpha);
            }
            case PixelLayer.MIX_MULTIPLY:
                return AdvancedColor.multiply(upper, beneath);
            case PixelLayer.MIX_DIVIDE:
                return AdvancedColor.divide(upper, beneath);
            case PixelLayer.MIX_SCREEN:
                return AdvancedColor.screen(upper, beneath);
            case PixelLayer.MIX_OVERLAY:
                return AdvancedColor.overlay(upper, beneath);
            case PixelLayer.MIX_DIFFERENCE:
                return AdvancedColor.difference(upper, beneath);
            case PixelLayer.MIX_ADD:
                return AdvancedColor.additive(upper, beneath);
            case PixelLayer.MIX_SUBTRACT:
                return AdvancedColor.subtract(upper, beneath);
            case PixelLayer.MIX_DARKEN:
                return AdvancedColor.darken(upper, beneath);
            case PixelLayer.MIX_LIGHTEN:
                return AdvancedColor.lighten(upper, beneath);
        }
        
        // Types not listed, area types among them, return the upper pixel unmixed.
        return upper;
    }
    
    /**
     * Only 11 and 12 produce a colour, each computed at (x, y) from re_active with the given
     * strength. Any other type yields 0, a fully transparent pixel.
     */
    private final int mix_pixel_area(int x, int y, int strength, int mix_type)
    {
        switch(mix_type)
        {
            case PixelLayer.MIX_NORMAL:
                return 0;
            case PixelLayer.MIX_BLUR:
            {
                // The boolean selects blur for true and sharpen for false; x and y are image
                // coordinates.
                return Brush.blurSharpen(re_active, true, strength, x, y);
            }
            case PixelLayer.MIX_SHARPEN:
            {
                return Brush.blurSharpen(re_active, false, strength, x, y);
            }
        }
        
        return 0;
    }
    
    public void setMask(int mask_type, int pixel)
    {
        this.mask_type = mask_type;
        // Full alpha matters for MASK_REVERSE, which compares whole pixels: 0x0000FF becomes
        // 0xFF0000FF and then matches only opaque pixels of that colour.
        this.mask = pixel | 0xFF000000; // force alpha pixel mask
    }
    
    public int getMaskColor()
    {
        return mask;
    }
    
    /**
     * Must run before moveToTemp, because it saves the temporary layer's settings and sets the
     * starting rectangle.
     */
    public final void initializeMove(boolean copy)
    {
        copy_move = copy;
        move_last_opacity = temp_layer.opacity;
        move_last_mix_type = temp_layer.mix_type;
        move_last_preserve_transparency = temp_layer.preserve_transparency;
        // The moved pixels must show unchanged, so the temporary layer becomes opaque, normal mix
        // and no preserve.
        temp_layer.opacity = 255;
        temp_layer.mix_type = PixelLayer.MIX_NORMAL;
        temp_layer.preserve_transparency = false;
        
        if(select_man != null && select_man.selectionRectangle != null)
        {
            lastMove = new Rectangle(select_man.selectionRectangle);
            // With a selection the temporary layer starts as a full copy of the layer, and the
            // layer is hidden so combine draws that copy in its place.
            System.arraycopy(current_layer.pl.pixels, 0, temp_layer.pixels, 0, length);
            current_layer.pl.hidden = true; // hide the layer while moving
        }
        else
        {
            lastMove = new Rectangle(0, 0, width, height);
            // Without a selection the whole image moves; a copy leaves the layer visible so the
            // original stays under the moved copy.
            current_layer.pl.hidden = !copy;
        }
        
        ldx = 0;
        ldy = 0;
    }
    
    /**
     * Returns the area to repaint, the union of the old and new clipped positions, or null when
     * the offset is unchanged.
     */
    public final Rectangle moveToTemp(int dx, int dy)
    {
        if(ldx == dx && ldy == dy)
            return null;
        
        final int origPixels[] = current_layer.pl.pixels;
        final int pixels[] = temp_layer.pixels;
        int src;
        int pixel;
        Rectangle olastMove = null;
        
        if(lastMove != null)
            olastMove = new Rectangle(lastMove);
        
        if(select_man != null && select_man.selectionRectangle != null)
        {
            // The new position is the selection shifted by the offset.
            lastMove = new Rectangle(select_man.selectionRectangle.x + dx, 
                                     select_man.selectionRectangle.y + dy,
                                     select_man.selectionRectangle.width, select_man.selectionRectangle.height);
        }
        else
        {
            // The previous area is zeroed first because the shifted rows below do not cover the
            // vacated strip.
            cleanMove();
            lastMove = new Rectangle(dx, dy, width, height);
        }
        
        // Clipped to the image, becoming null when shifted fully outside.
        lastMove = checkRectangle(lastMove);
        
        // Zero offset restores the layer's pixels into the temporary layer.
        if(dx == 0 && dy == 0)
        {
            System.arraycopy(origPixels, 0, pixels, 0, length);
            ldx = dx; ldy = dy;
        }
        else if(select_man != null && select_man.selectionRectangle != null)
        {
            final byte selPixels[] = select_man.selectionPixels;
            int mask_alpha;
            int srcX, srcY, source, source_alpha;
            
            // area covering both the previous and the new position
            Rectangle area = olastMove;
            
            if(area == null)
                area = lastMove;
            else if(lastMove != null)
                area.add(lastMove);
            
            if(area != null)
            {
                for(int y = area.y + area.height; --y >= area.y;)
                {
                    srcY = y - dy;
                    
                    for(int x = area.x + area.width; --x >= area.x;)
                    {
                        srcX = x - dx;
                        pixel = origPixels[src = (y * width) + x];
                        
                        // A partly selected pixel loses that share of alpha: alpha 200 at
                        // selection 128 gives 200 * 127 >> 8 = 99.
                        if(!copy_move) // erase the selected pixels at their old position
                        {
                            mask_alpha = selPixels[src] & 0xFF;
                            
                            if(mask_alpha == 255)
                                pixel = 0;
                            else if(mask_alpha > 0)
                                pixel = (((pixel >>24) & 0xFF) * (255 - mask_alpha) >> 8)<<24 | (pixel & 0xFFFFFF);
                        }
                            
                        // Pixels whose source lies outside the image keep the erased layer pixel.
                        if(srcY < 0 || srcX < 0 || srcY >= height || srcX >= width)
                        {
                            pixels[src] = pixel;
                        }
                        else
                        {
                            source = srcX + srcY * width;
                            mask_alpha = selPixels[source] & 0xFF;
                            source_alpha = (origPixels[source] >> 24) & 0xFF;
                            
                            // Selection strength is scaled by the source alpha: selection 255 with
                            // source alpha 128 gives 127.
                            if(source_alpha == 0)
                                mask_alpha = 0;
                            else if(source_alpha < 255)
                                mask_alpha = mask_alpha * source_alpha >> 8;
                            
                            if(mask_alpha == 0)
                                pixels[src] = pixel;
                            else
                                pixels[src] = AdvancedColor.transparency3(0xFF000000 | origPixels[source], pixel, mask_alpha);
                        }
                    }
                }
            }
        }
        else
        {
            // x is the first source column, tx the first target column and w the count: with width
            // 100 and dx = -10, x = 10, tx = 0, w = 90; with dx = 30, tx = 30, w = 70.
            int x = 0;
            int tx = dx;
            int w = width;
            
            if(tx < 0)
            {
                w += tx;
                x -= tx;
                tx = 0;
            }
            if(tx + w > width)
                w = width - tx;
            
            if(w > 0)
            {
                int ty = 0;
                int h = height;
                
                // ty and h bound the source rows so target rows stay in range: dy = -5 copies rows
                // 5 to height - 1 to rows 0 to height - 6, and dy = 5 copies rows 0 to height - 6
                // to rows 5 to height - 1.
                if(ty + dy < 0)
                    ty = -dy;
                if(h + dy > height)
                    h = height - dy;
                
                for(int y = h; --y >= ty;)
                {
                    System.arraycopy(origPixels, 
                                     x + (y) * width, 
                                     pixels, 
                                     tx + (y + dy) * width, 
                                     w);
                }
            }
        }
        
        ldx = dx;
        ldy = dy;
        
        if(olastMove == null)
            return lastMove;
        if(lastMove == null)
            return olastMove;
        
        return olastMove.union(lastMove);
    }
    
    /**
     * Needs lastMove to lie inside the image, as checkRectangle makes it, because each row copy
     * takes lastMove.width zeros from blankPixels.
     */
    private final void cleanMove()
    {
        if(lastMove != null)
        {
            for(int y = lastMove.y + lastMove.height; --y >= lastMove.y;)
            {
                System.arraycopy(blankPixels, 0, temp_layer.pixels, lastMove.x + y * width, lastMove.width);
            }
            
            // Cleared so a second call does nothing.
            lastMove = null;
        }
    }
    
    /**
     * Zeroes every row of the temporary layer.
     */
    private final void cleanMoveAll()
    {
        for(int y = height; --y >= 0;)
        {
            System.arraycopy(blankPixels, 0, temp_layer.pixels, y * width, width);
        }
    }
    
    /**
     * Return a rectangle where the update should be largest.
     */
    
    public final Rectangle getFinishRect(int dx, int dy)
    {
        // No offset means nothing needs repainting.
        if(dx == 0 && dy == 0)
            return null;
        
        if(select_man != null && select_man.selectionRectangle != null)
        {
            Rectangle rect = new Rectangle(select_man.selectionRectangle);
            rect.x += dx;
            rect.y += dy;
            // The shifted selection may fall fully outside, in which case only the original
            // selection is returned.
            rect = checkRectangle(rect);
            
            if(rect == null)
                return select_man.selectionRectangle;
            
            return rect.union(select_man.selectionRectangle);
        }
        else
        {
            // Without a selection the whole image moved.
            return new Rectangle(0, 0, width, height);
        }
    }
    
    public final void finishMove(int dx, int dy)
    {
        // Settings are restored first, so a copy merged below uses the pre-move opacity, mix type
        // and preserve flag.
        current_layer.pl.hidden = false;
        
        temp_layer.opacity = move_last_opacity;
        temp_layer.mix_type = move_last_mix_type;
        temp_layer.preserve_transparency = move_last_preserve_transparency;
        
        if(dx == 0 && dy == 0)
        {
            if(select_man != null && select_man.selectionRectangle != null)
            {
                // Zero offset with a selection leaves the layer as it was and just clears the
                // copy.
                cleanMoveAll();
            }
        }
        else if(select_man != null && select_man.selectionRectangle != null)
        {
            // The temporary layer holds the whole layer with the selection moved, so it replaces
            // the layer outright.
            System.arraycopy(temp_layer.pixels, 0, current_layer.pl.pixels, 0, length);
            cleanMoveAll();
        }
        else
        {
            // A copy merges the shifted image over the original, which needs temp_position set; a
            // move replaces the layer, so the vacated strip, zeroed by cleanMove, becomes
            // transparent.
            if(copy_move)
                mergeTemporary();
            else
                System.arraycopy(temp_layer.pixels, 0, current_layer.pl.pixels, 0, length);
            
            cleanMove();
        }
    }
    
    /**
     * Check and correct a rectangle so that it is inside the layer.
     */
    
    private Rectangle checkRectangle(Rectangle rect)
    {
        // Clips in place, changing the caller's rectangle: x = -10, width 50 in a 30-wide layer
        // becomes x = 0, width 40, then width 30.
        if(rect.x < 0)
        {
            rect.width += rect.x;
            rect.x = 0;
        }
        
        if(rect.y < 0)
        {
            rect.height += rect.y;
            rect.y = 0;
        }
        
        if(rect.x + rect.width > width)
            rect.width = width - rect.x;
        if(rect.y + rect.height > height)
            rect.height = height - rect.y;
        
        // Empty results return null.
        if(rect.width <= 0 || rect.height <= 0)
            return null;
        
        return rect;
    }    
    
    /**
     * Combines all visible layers and the temporary layer at one pixel offset.
     */
    
    protected final void combine(int offset)
    {
        // Starts from the opaque background and walks layers bottom to top, blending each layer's
        // pixel (after the temporary layer is mixed into it at temp_position) onto the running
        // colour.
        PixelLayer pl;
        int pixel, tpixel;
        int alpha, tempalpha;
        int tempopacity;
        int bg = background;
        
        // No layers means the composite pixel is left unchanged.
        if(layers[0] == null)
            return;
        
        pl = layers[0].pl;
        
        int i = 0;
        
        while(i < layer_count)
        {
            pl = layers[i].pl;
            
            // Invisible and zero-opacity layers are skipped, and the temporary layer drawn over
            // them with them.
            if(!pl.visible || pl.opacity == 0)
            {
                i++;
                continue;
            }
            
            // A hidden layer contributes a transparent pixel, but the temporary layer at its
            // position is still drawn.
            pixel = (pl.hidden) ? 0 : pl.pixels[offset];
            alpha = (pixel>>24) & 0xFF;
            
            if(temp_position == i && temp_layer.visible &&
               temp_layer.opacity != 0) // current layer
            {
                tempopacity = temp_layer.opacity;
                
                // Selection strength scales the temporary opacity, and unselected pixels get none.
                if(enable_selection_mask && select_man != null && select_man.selectionRectangle != null)
                {
                    final int mask_alpha = select_man.selectionPixels[offset] & 0xFF;
                    
                    if(mask_alpha == 0) // none
                        tempopacity = 0;
                    else if(mask_alpha < 255)
                        tempopacity = (tempopacity * mask_alpha) >> 8;
                }
                
                if(tempopacity != 0)
                {
                    // Same three-way mask test as in mergeTemporary; pixels in the mask branch
                    // that fail the inner test keep the layer's own pixel.
                    if(mask_type != MASK_NONE &&
                       (mask_type != MASK_NORMAL || ((pixel & 0xFFFFFF) == (mask & 0xFFFFFF) && alpha > 0)) &&
                       (mask_type != MASK_REVERSE || pixel != mask))
                    {
                        if(alpha < 255 && (pixel & 0xFFFFFF) == (mask & 0xFFFFFF))
                        {
                            if(mask_type == MASK_NORMAL)
                            {
                                final int mix_type = temp_layer.mix_type;
                                tpixel = temp_layer.pixels[offset];
                                tempalpha = (tpixel>>24) & 0xFF;
                                if(tempopacity < 255) tpixel |= ((tempalpha * tempopacity) >> 8)<<24;
                                
                                if(tempalpha != 0)
                                {
                                    if(mix_type >= PixelLayer.MIX_AREA)
                                    {
                                        // Offsets become coordinates: width 100 and offset 250
                                        // give (50, 2).
                                        pixel = mix_pixel_area(offset%width, offset/width, tempalpha, mix_type);
                                        alpha = (pixel>>24) & 0xFF;
                                    }
                                    else
                                    {
                                        if(mix_type > 0) tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                                        
                                        pixel = AdvancedColor.transparency3(pixel, tpixel, alpha);
                                    }
                                    
                                    // Without preserve, the mixed pixel's own alpha is used for
                                    // the layer blend below; with it, the layer's original alpha
                                    // is kept.
                                    if(!temp_layer.preserve_transparency)
                                        alpha = (pixel>>24) & 0xFF;
                                }
                            }
                            else // preserve alpha mask
                            {
                                final int mix_type = temp_layer.mix_type;
                                tpixel = temp_layer.pixels[offset];
                                tempalpha = (tpixel>>24) & 0xFF;
                                
                                if(tempopacity < 255) tempalpha = (tempalpha * tempopacity) >> 8;
                                // Scaled by the layer pixel's alpha, which the result keeps unless
                                // preserve is off.
                                if(alpha < 255) tempalpha = (alpha * tempalpha) >> 8;
                                
                                if(tempalpha != 0)
                                {
                                    if(mix_type >= PixelLayer.MIX_AREA)
                                    {
                                        pixel = mix_pixel_area(offset%width, offset/width, tempalpha, mix_type);
                                        alpha = (pixel>>24) & 0xFF;
                                    }
                                    else
                                    {
                                        if(mix_type > 0) tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                                        pixel = (tpixel & 0xFFFFFF)|(alpha<<24);
                                    }
                                    
                                    if(!temp_layer.preserve_transparency)
                                        alpha = (pixel>>24) & 0xFF;
                                }
                            }
                        }
                    }
                    else // mix normally to this layer
                    {
                        final int mix_type = temp_layer.mix_type;
                        tpixel = temp_layer.pixels[offset];
                        tempalpha = (tpixel>>24) & 0xFF;
                        
                        if(tempopacity < 255) tempalpha = (tempalpha * tempopacity) >> 8;
                        
                        if(tempalpha != 0)
                        {
                            if(mix_type >= PixelLayer.MIX_AREA)
                            {
                                pixel = mix_pixel_area(offset%width, offset/width, tempalpha, mix_type);
                                alpha = (pixel>>24) & 0xFF;
                            }
                            else
                            {
                                if(mix_type > 0) tpixel = mix_pixel_trans(tpixel, pixel, mix_type);
                                
                                // A fully opaque temporary pixel replaces the layer pixel; any
                                // other alpha blends the two.
                                pixel = (tempalpha == 255) ? tpixel : AdvancedColor.transparency3(tpixel, pixel, tempalpha);
                            }
                            
                            if(!temp_layer.preserve_transparency)
                                alpha = (pixel>>24) & 0xFF;
                        }
                    }
                }
            }
            
            final int mix_type = pl.mix_type;
            
            // Layer opacity scales the pixel alpha, e.g. alpha 255 at opacity 64 gives 63.
            if(pl.opacity < 255)
                alpha = (alpha * pl.opacity) >> 8;
                
            if(alpha == 0)
            {
                i++;
                continue;
            }
            
            // Mix types above 0 combine the pixel with the colour composited so far.
            if(mix_type > 0)
            {
                pixel = mix_pixel(pixel, bg, mix_type);
            }
            
            // A fully opaque pixel replaces the running colour; anything less is blended by
            // transparency2.
            bg = (alpha == 255) ? pixel : AdvancedColor.transparency2(pixel, bg, alpha);
            i++;
        }
        
        combined_pixels[offset] = bg;
    }
    
    public final LayerHandler addLayer()
    {
        // Appends an empty, fully transparent layer sized to the image.
        final LayerHandler result = addLayer(new PixelLayer(new int[length]));
        
        // Only the first layer is selected automatically; later appends leave the selection alone.
        if(layer_count == 1) // auto select layer on first insert
            selectLayer(result);
        
        return result;
    }
    
    public final LayerHandler addLayer(int layer)
    {
        // Negative indices become 0; an index at or above the top appends.
        if(layer < 0)
            layer = 0;
        if(layer >= layer_count)
            return addLayer();
        
        return addLayer(new PixelLayer(new int[length]), layer);
    }
    
    public final LayerHandler add(LayerHandler object)
    {
        // Counting the new layer first, capacity grows by half once it is reached: 4 layers in 5
        // slots become 5, which resizes to 7, so one slot above the top always stays free.
        if(layer_size <= ++layer_count)
            resizeLayers(layer_count + (layer_count >> 1));
            
        // The count is restored and used as the new top index.
        object.layerID = --layer_count;
        layers[layer_count++] = object;
        // List row 0 is the top layer, so an appended layer goes first in the list.
        layerList.insertItem(object.item, 0);
        // The container two levels up is revalidated, if attached, so the list's new size is laid
        // out.
        if(layerList.getParent() != null && layerList.getParent().getParent() != null)
            layerList.getParent().getParent().validate();
        // Unlike the indexed form, this does not recomposite.
        return object;
    }
    
    public final void add(LayerHandler object, int layer)
    {
        if(layer < 0)
            layer = 0;
        if(layer >= layer_count)
        {
            add(object);
            return;
        }
        
        // Same growth rule as add, keeping a free slot for the shift below.
        if(layer_size <= ++layer_count)
            resizeLayers(layer_count + (layer_count >> 1));
            
        layer_count--;
        // Entries from the insert index up move one slot higher.
        System.arraycopy(layers, layer, layers, layer + 1, layer_count - layer);
        
        int i = layer_count + 1;
        
        // Shifted layers get their new indices, and the one landing at index 1 refreshes its
        // thumbnail.
        while(--i > layer)
        {
            layers[i].layerID = i;
            if(i == 1)
                layers[i].updateThumb();
        }
        
        object.layerID = layer;
        layers[layer] = object;
        // The current layer may have moved up with the shifted ones.
        current_layer_index = current_layer.layerID;
        // Rows run in reverse, so with 3 layers an insert at 1 goes to row 2, directly above the
        // bottom layer's row.
        layerList.insertItem(object.item, layer_count - layer);
        layer_count++;
        if(layerList.getParent() != null && layerList.getParent().getParent() != null)
            layerList.getParent().getParent().validate();
        
        newPixels();
    }
    
    public final void remove(LayerHandler object)
    {
        // Removing the top layer needs no shifting: its row and slot are cleared and the new top
        // is selected.
        if(layers[layer_count - 1] == object)
        {
            layerList.removeItem(layers[layer_count - 1].item);
            if(layerList.getParent() != null && layerList.getParent().getParent() != null)
                layerList.getParent().getParent().validate();
            
            layers[--layer_count] = null;
            
            // With no layers left, the selection stays on the removed handler.
            if(layer_count > 0)
                selectLayer(layers[layer_count - 1]);
            
            newPixels();
            return;
        }
        
        int i = layer_count;
        
        // Walks down from the top lowering each layerID by one until the target is found, so
        // layers below it keep their IDs; the one landing at index 1 refreshes its thumbnail.
        while(--i >= 0)
        {
            layers[i].layerID = i - 1;
            if(i == 1)
                layers[i].updateThumb();
                
            if(layers[i] == object)
            {
                layerList.removeItem(layers[i].item);
                layerList.getParent().getParent().validate();
                // Copies layer_count - i entries, one past the top, which is the null free slot,
                // so the old top slot ends up null as well.
                System.arraycopy(layers, i + 1, 
                                 layers, i, 
                                 layer_count - i);
                layers[layer_count--] = null;
                // The layer that was below becomes current, or the new bottom when the bottom was
                // removed, whichever layer was current before.
                selectLayer(layers[(i == 0) ? 0 : i - 1]);
                
                newPixels();
                return;
            }
        }
    }
    
    /**
     * The new size must be at least layer_count, because only the first size entries are kept.
     */
    public final void resizeLayers(int size)
    {
        final LayerHandler n[] = new LayerHandler[size];
        
        System.arraycopy(layers, 0, n, 0, Math.min(size, layers.length));
        
        layers = n;
        layer_size = size;
    }
}
