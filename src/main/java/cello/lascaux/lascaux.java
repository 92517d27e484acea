/*
 * The program's main frame. The constructor wires a LayerManager to the canvas panel, undo and
 * animation recorders, a colour picker, mask button, layer editor and two lists, then may open a
 * file. Mouse events on the canvas are dispatched by tool. Brush tools paint into the temporary
 * layer while a dirty rectangle grows, and finishStroke merges it as one undo state and one
 * record. Select and move work through the SelectionManager and the move methods. open loads into
 * lm, and restart rebuilds the view, undo list and recorder around it.
 */
package cello.lascaux;

import cello.lui.ChangeListener;
import cello.lui.PseudoWheelListener;
import cello.lui.lButton;
import cello.lui.lComboBox;
import cello.lui.lLabel;
import cello.lui.lList;
import cello.lui.lPanel;
import cello.lui.lScrollPane;
import cello.lui.lSlider;
import cello.lui.lToggleButton;
import cello.lui.lToggleButtonGroup;
import cello.lui.tools.HoverListener;
import cello.lui.tools.LanguageHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.EventObject;

/**
 * The program's window: builds the layer manager, the undo and animation recorders, the colour
 * picker, the layer editor and the canvas, and turns mouse drags on the canvas into brush work.
 */
public class lascaux extends Frame implements ActionListener, ItemListener, MouseListener,
        MouseMotionListener, PseudoWheelListener, ChangeListener {

    /**
     * Tool ids index TOOL_KEYS and tools, so all three must stay in the same order.
     */
    static final int FREEHAND = 0, LINE = 1, BEZIER = 2, RECT = 3, RECT_FILL = 4, OVAL = 5,
            OVAL_FILL = 6, FLOOD_FILL = 7, TEXT = 8, SELECT = 9, MOVE = 10;
    static final String[] TOOL_KEYS = {"freehand", "line", "bezier", "rect", "rect_fill", "oval",
            "oval_fill", "fill", "text", "select", "move"};
    /**
     * Indexed by brush_paper's selection, in the order of its entries.
     */
    static final Paper[] PAPERS = {Paper.DEFAULT, Paper.HALF2x2, Paper.QUARTER2x2};
    static final int FILL_THRESHOLD = 16;
    /**
     * Indexed by font_size's selection.
     */
    static final int[] FONT_SIZES = {12, 18, 24, 36, 48};

    LanguageHandler lang;
    HoverListener hover;
    lLabel status;
    AnimationManager ani_man;
    UndoManager undo;
    lList undoList, layerList;
    ImagePanel img_pan;
    lScrollPane img_scroll;
    LayerManager lm;
    ColorManager cm;
    MaskButton mask_button;

    lToggleButton[] tools = new lToggleButton[TOOL_KEYS.length];
    lButton undo_button, redo_button, deselect_button, zoom_in, zoom_out, background_button,
            open_button, save_button;
    lComboBox brush_style, brush_mix, brush_paper, font_size;
    lSlider brush_size, brush_opacity;
    lToggleButton antialias;
    TextField text_field;

    int tool = FREEHAND;
    Brush brush;
    Paper paper;
    /**
     * start is the press point and last the previous drag point, both in image coordinates. last
     * is the other end of each freehand segment and gives the move offset at release.
     */
    Point start, last;
    /**
     * dirty is the union of everything painted into the temporary layer during a stroke. preview
     * is the area of the current shape, or of the selection rectangle.
     */
    Rectangle dirty, preview;
    /**
     * The freehand record, extended on every drag and closed on release.
     */
    AnimationStroke chain;
    /**
     * bezier holds the start, the end and the two control points; bezier_count is how many are
     * placed, and 0 means no curve is pending.
     */
    Point[] bezier = new Point[4];
    int bezier_count = 0;
    /**
     * True while a press has begun something that drags and the release must act on.
     */
    boolean drawing = false;

    public lascaux(String file) {
        super();
        lang = new LanguageHandler("/cello/lascaux/strings.properties");
        setTitle(lang.get("general.title"));
        status = new lLabel("");
        hover = new HoverListener(status);
        // The starting canvas is 400 by 300 with one layer on a white background.
        int width = 400, height = 300, layers = 1, background = 0xffffff;
        ani_man = new AnimationManager(width, height, background, layers);
        undoList = new lList();
        lScrollPane undo_scroll = new lScrollPane(undoList);
        undo = new UndoManager(lang, ani_man, this, undoList);
        undoList.addItemListener(this);
        layerList = new lList();
        lScrollPane layer_scroll = new lScrollPane(layerList);
        img_pan = new ImagePanel(null);
        img_scroll = new lScrollPane(img_pan);
        img_pan.setWheelListener(this);
        img_pan.addMouseListener(this);
        img_pan.addMouseMotionListener(this);
        lm = new LayerManager(img_pan, lang, hover, ani_man, undo, layerList, background, width, height, layers);
        lm.load_image = file;
        img_pan.setImage(lm.combined_image);
        img_pan.setZoom(1f);
        // Composited once so the panel shows the blank canvas before any drawing.
        lm.newPixels();
        lm.select_man = new SelectionManager(img_pan, width, height);
        Component layer_editor = lm.createLayerEditor(this, lang, hover);
        cm = new ColorManager(0xff000000, null, lang, hover);
        cm.addChangeListener(this);
        mask_button = new MaskButton(lm, cm, lang, hover, 0xffffffff);

        setLayout(new BorderLayout());
        add(makeToolBar(), "North");
        add(img_scroll, "Center");
        add(status, "South");
        lPanel side = new lPanel();
        side.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        side.add(cm, c);
        side.add(mask_button, c);
        side.add(layer_editor, c);
        // Only the two lists get weighty, so they take any extra height.
        c.weighty = 1;
        // The lists scroll inside a fixed size, so the parts above them keep their own heights.
        layer_scroll.setPreferredSize(120, 80);
        undo_scroll.setPreferredSize(120, 80);
        side.add(layer_scroll, c);
        side.add(undo_scroll, c);
        add(side, "East");
        // The buttons exist only once makeToolBar has run in the first add above, so this call
        // must follow it.
        undo.setButtons(undo_button, redo_button);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Stops the selection outline's timer, which would keep the program running.
                img_pan.setSelection(false, false, null);
                dispose();
            }
        });
        setSize(980, 700);
        // A failed open leaves the blank canvas and shows the error in status.
        if (file != null) open(new File(file));
    }

    public static void main(String[] args) {
        new lascaux(args.length > 0 ? args[0] : null).setVisible(true);
    }

    Image getJarImage(String path) {
        // getResource resolves path against this class, and Toolkit.getImage returns at once while
        // the image loads later.
        return Toolkit.getDefaultToolkit().getImage(lascaux.class.getResource(path));
    }

    //---- Controls -----------------------------------
    private lPanel makeToolBar() {
        lPanel bar = new lPanel();
        bar.setLayout(new GridBagLayout());
        lPanel row1 = new lPanel();
        row1.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        // The group keeps exactly one tool button pressed.
        lToggleButtonGroup group = new lToggleButtonGroup();
        for (int i = 0; i < tools.length; i++) {
            row1.add(tools[i] = new lToggleButton(group, lang.get("tool." + TOOL_KEYS[i])));
            tools[i].addActionListener(this);
            hover.add(tools[i], lang.get("tips.tool." + TOOL_KEYS[i]));
        }
        deselect_button = button(row1, "deselect");
        undo_button = button(row1, "undo");
        redo_button = button(row1, "redo");
        lPanel row2 = new lPanel();
        row2.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        row2.add(brush_style = new lComboBox(new String[] {lang.get("brush.solid"),
                lang.get("brush.solid_round"), lang.get("brush.soft_round"), lang.get("brush.smooth_round")}));
        brush_style.setSelection(Brush.SOLID_ROUND_BRUSH);
        hover.add(brush_style, lang.get("tips.brush_style"));
        // Size runs from 1 to 40 (default 3) and opacity from 1 to 255 (default 255).
        row2.add(brush_size = new lSlider(1, 40, 3));
        brush_size.setPreferredSize(80, 15);
        hover.add(brush_size, lang.get("tips.brush_size"));
        row2.add(brush_opacity = new lSlider(1, 255, 255));
        brush_opacity.setPreferredSize(80, 15);
        hover.add(brush_opacity, lang.get("tips.brush_opacity"));
        row2.add(antialias = new lToggleButton(null, lang.get("brush.antialias")));
        hover.add(antialias, lang.get("tips.antialias"));
        // Index order must match the mix type numbers, because startStroke stores the selected
        // index directly as mix_type.
        row2.add(brush_mix = new lComboBox(new String[] {lang.get("mix.normal"), lang.get("mix.behind"),
                lang.get("mix.multiply"), lang.get("mix.divide"), lang.get("mix.screen"),
                lang.get("mix.overlay"), lang.get("mix.difference"), lang.get("mix.add"),
                lang.get("mix.subtract"), lang.get("mix.darken"), lang.get("mix.lighten"),
                lang.get("mix.blur"), lang.get("mix.sharpen")}));
        hover.add(brush_mix, lang.get("tips.brush_mix"));
        row2.add(brush_paper = new lComboBox(new String[] {lang.get("paper.default"),
                lang.get("paper.half"), lang.get("paper.quarter")}));
        hover.add(brush_paper, lang.get("tips.paper"));
        lPanel row3 = new lPanel();
        row3.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
        row3.add(text_field = new TextField(lang.get("general.text"), 12));
        String[] sizes = new String[FONT_SIZES.length];
        for (int i = 0; i < sizes.length; i++) sizes[i] = String.valueOf(FONT_SIZES[i]);
        row3.add(font_size = new lComboBox(sizes));
        hover.add(font_size, lang.get("tips.font_size"));
        zoom_in = button(row3, "zoom_in");
        zoom_out = button(row3, "zoom_out");
        background_button = button(row3, "background");
        open_button = button(row3, "open");
        save_button = button(row3, "save");
        // Pressed to match the initial value of tool.
        tools[FREEHAND].setPressed(true);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        bar.add(row1, c);
        bar.add(row2, c);
        bar.add(row3, c);
        return bar;
    }

    private lButton button(lPanel row, String key) {
        lButton b = new lButton(lang.get("buttons." + key));
        b.loadMnemonic();
        b.addActionListener(this);
        hover.add(b, lang.get("tips." + key));
        row.add(b);
        return b;
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        for (int i = 0; i < tools.length; i++) {
            if (src == tools[i]) {
                // Choosing a tool while a curve is pending first finishes it as drawn so far, so
                // it is not left in the temporary layer.
                if (bezier_count > 0) finishStroke(bezierStroke());
                tool = i;
            }
        }
        if (src == undo_button) {
            showRestored(undo.undoState());
        } else if (src == redo_button) {
            showRestored(undo.redoState());
        } else if (src == deselect_button) {
            // With no selection, neither an undo state nor a record is made.
            if (lm.select_man.selectionRectangle == null) return;
            // The undo state and the empty record are made before the selection changes, one of
            // each, keeping undo and recorder in step.
            undo.addState(new UndoState(lang, lm, UndoState.DESELECT_ACTION, lm.current_layer_index));
            recordSelection();
            lm.select_man.deselect();
            img_pan.repaint();
        } else if (src == zoom_in) {
            // Zoom doubles or halves between 1/8 and 8.
            if (img_pan.zoom < 8) setZoom(img_pan.zoom * 2);
        } else if (src == zoom_out) {
            if (img_pan.zoom > 0.125f) setZoom(img_pan.zoom / 2);
        } else if (src == background_button) {
            undo.addState(new UndoState(lang, lm, UndoState.BACKGROUND_CHANGE_ACTION, lm.current_layer_index));
            ani_man.layerStroke(AnimationStroke.setBackground(cm.getColorInt()));
            // The background is forced opaque, while the recorder receives the picked colour as
            // given.
            lm.background = 0xff000000 | cm.getColorInt();
            lm.newPixels();
            // The bottom layer's thumbnail is painted over the background, so it is redrawn too.
            lm.layers[0].updateThumb();
            img_pan.repaint();
        } else if (src == open_button || src == save_button) {
            FileDialog fd = new FileDialog(this, lang.get(src == open_button ? "tips.open" : "tips.save"),
                    src == open_button ? FileDialog.LOAD : FileDialog.SAVE);
            fd.setVisible(true);
            // A cancelled dialog returns no files.
            if (fd.getFiles().length == 0) return;
            File f = fd.getFiles()[0];
            if (src == open_button) open(f);
            else save(f);
        }
    }

    /** A row of the undo list was chosen: row 0 is the start, row n the state after n actions. */
    public void itemStateChanged(ItemEvent e) {
        // Deselection events are ignored; only the newly chosen row acts.
        if (e.getStateChange() != ItemEvent.SELECTED) return;
        for (int i = 0; i < undoList.getComponentCount(); i++) {
            if (undoList.getComponent(i) == e.getItem()) showRestored(undo.undoTo(i));
        }
    }

    public void stateChanged(EventObject e) {
        // Colour picks reach the recorder at once, not only when a stroke starts.
        ani_man.setColor(cm.getColorInt());
    }

    public void mouseWheelMoved(MouseEvent e, int wheelRotation) {
        // Scrolls 32 pixels per wheel step, vertically only.
        img_scroll.translateViewPosition(0, wheelRotation * 32);
    }

    void setZoom(float zoom) {
        img_pan.setZoom(zoom);
        // validate lets the scroll pane take up the panel's new size.
        img_scroll.validate();
        img_pan.repaint();
    }

    /** Shows the picture, selection and thumbnails as an undo or redo left them. */
    void showRestored(Rectangle r) {
        undo.updateList();
        // A null result means nothing was restored, yet the list is still brought up to date.
        if (r == null) return;
        lm.newPixels();
        for (int i = 0; i < lm.layer_count; i++) lm.layers[i].updateThumb();
        // The layer editor's controls are set from the restored current layer.
        lm.edit_opacity.setValue(lm.current_layer.pl.opacity);
        lm.edit_mix_type.setSelection(lm.current_layer.pl.mix_type);
        SelectionManager sm = lm.select_man;
        img_pan.setSelection(sm.selectionRectangle != null, false, sm.selectionRectangle);
        img_pan.repaint();
    }

    //---- Drawing ------------------------------------
    /** Takes the brush settings for the stroke that starts now and tells the recorder of them. */
    private void startStroke() {
        int style = brush_style.getSelection();
        int size = brush_size.getValue();
        // A new brush is made for each stroke from the style and size current at the press.
        brush = new BrushState(size, size, 0, style).generateBrush();
        brush.color = cm.getColorInt();
        brush.use_antialias = antialias.isPressed();
        brush.setBlendOpacity(brush_opacity.getValue());
        brush.startMix();
        paper = PAPERS[brush_paper.getSelection()];
        // The mix mode goes on the temporary layer, not on the brush.
        lm.getTemporaryPL().mix_type = brush_mix.getSelection();
        ani_man.setColor(brush.color);
        ani_man.setBrush(brush);
        ani_man.setPaper(paper);
        ani_man.setOpacity(brush_opacity.getValue());
        ani_man.setMixType(brush_mix.getSelection());
        // Painting goes into the temporary layer until finishStroke merges it.
        lm.setTempLayer(true);
        dirty = preview = null;
        drawing = true;
    }

    /** Clears the last preview of a shape and draws the new one. */
    private void drawPreview(Point p) {
        RasterEffects re = lm.getTemporaryRE();
        // The previous shape is erased from the temporary layer before the new one is drawn, so
        // only the latest shape remains.
        if (preview != null) re.clear(preview.x, preview.y, preview.width, preview.height, 0);
        Rectangle old = preview;
        // The rectangle is normalised so dragging up or left works. Example: start (50, 40) and p
        // (20, 60) give x 20, y 40, w 30, h 20.
        int x = Math.min(start.x, p.x), y = Math.min(start.y, p.y);
        int w = Math.abs(p.x - start.x), h = Math.abs(p.y - start.y);
        switch (tool) {
        case LINE: preview = brush.line(p.x, p.y, start.x, start.y, re, paper); break;
        case BEZIER: preview = brush.bezierCurve(bezier, bezier_count, re, paper); break;
        case RECT: preview = brush.rect(x, y, w, h, re, paper); break;
        case RECT_FILL: preview = brush.rectFill(x, y, w, h, re, paper); break;
        case OVAL: preview = brush.oval(x, y, w, h, re, paper); break;
        case OVAL_FILL: preview = brush.ovalFill(x, y, w, h, re, paper); break;
        }
        addDirty(preview);
        // Both the old and the new area are shown again, so the erased shape also disappears from
        // the screen.
        refresh(old == null ? preview : preview == null ? old : old.union(preview));
    }

    private void addDirty(Rectangle r) {
        // dirty only grows during a stroke, so it still covers the areas of erased previews.
        if (r != null) dirty = dirty == null ? new Rectangle(r) : dirty.union(r);
    }

    /** Shows the combined picture again inside r (image pixels). */
    void refresh(Rectangle r) {
        if (r == null) return;
        // Only r is composited and repainted.
        lm.newPixels(r.x, r.y, r.width, r.height);
        img_pan.updateImageZoom(r);
    }

    /** Merges the stroke into the current layer as one undo state and one recorded chain. */
    private void finishStroke(AnimationStroke stroke) {
        // The layer the stroke started on, which a pending curve keeps when another layer is chosen.
        int target = lm.temp_position;
        // Clipped to the canvas. Example: on a 400 by 300 canvas, dirty (390, -5, 20, 20) becomes
        // (390, 0, 10, 15).
        Rectangle r = dirty == null ? null : dirty.intersection(new Rectangle(0, 0, lm.width, lm.height));
        // If nothing landed on the canvas, no undo state or record is made, but the temporary
        // layer is still released below.
        if (r != null && !r.isEmpty()) {
            // The undo state is created before mergeTemporary changes the target layer.
            undo.addState(new UndoState(lang, lm, UndoState.DRAW_ACTION, target, r.x, r.y, r.width, r.height));
            lm.mergeTemporary(r.x, r.y, r.width, r.height);
            // The merged area is cleared so the next stroke starts on an empty temporary layer.
            lm.getTemporaryRE().clear(r.x, r.y, r.width, r.height, 0);
            ani_man.drawStroke(stroke);
        }
        lm.setTempLayer(false);
        refresh(r);
        // The thumbnail updated is the target's, which may not be the current layer.
        lm.layers[target].updateThumb();
        drawing = false;
        bezier_count = 0;
        dirty = preview = null;
    }

    /**
     * The recording has no selection records, so a selection step is kept as an empty one: undo
     * moves the recorder one record per step.
     */
    private void recordSelection() {
        ani_man.layerStroke(new AnimationStroke(AnimationStroke.TYPE_NULL, null, true));
    }

    /** The curve as drawn so far; without control points yet it is the line from start to end. */
    private AnimationStroke bezierStroke() {
        // With only the ends placed, the controls equal the ends, giving a straight line. With
        // three points, bezier[3] was copied from bezier[2], so both controls match.
        Point c1 = bezier_count > 2 ? bezier[2] : bezier[0], c2 = bezier_count > 2 ? bezier[3] : bezier[1];
        return AnimationStroke.drawBezier(bezier[0].x, bezier[0].y, bezier[1].x, bezier[1].y, c1.x, c1.y, c2.x, c2.y);
    }

    private Point imagePoint(MouseEvent e) {
        // Divides by the zoom and truncates: at zoom 2, (101, 51) becomes (50, 25).
        return new Point((int) (e.getX() / img_pan.zoom), (int) (e.getY() / img_pan.zoom));
    }

    public void mousePressed(MouseEvent e) {
        // Only left-button presses start anything.
        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) return;
        Point p = imagePoint(e);
        switch (tool) {
        case SELECT:
            start = last = p;
            preview = null;
            drawing = true;
            break;
        case MOVE:
            start = last = p;
            lm.initializeMove(e.isControlDown());
            lm.setTempLayer(true);
            drawing = true;
            break;
        case FREEHAND:
            startStroke();
            start = last = p;
            // The record starts at the press point; each drag appends a point.
            chain = AnimationStroke.drawFreehandInit(p.x, p.y);
            // The brush is stamped at the press point, so a click without a drag leaves a dot.
            preview = brush.drawR(p.x, p.y, lm.getTemporaryRE(), paper);
            addDirty(preview);
            refresh(preview);
            break;
        case FLOOD_FILL:
            startStroke();
            // Fill and text finish within the press. finishStroke clears drawing, so the drag and
            // release that follow do nothing.
            addDirty(brush.floodFill(p.x, p.y, FILL_THRESHOLD, lm.getTemporaryRE(), lm.getActiveRE(), paper));
            finishStroke(AnimationStroke.drawFloodFill(p.x, p.y));
            break;
        case TEXT:
            startStroke();
            int size = FONT_SIZES[font_size.getSelection()];
            Font font = new Font("Dialog", Font.PLAIN, size);
            String text = text_field.getText();
            addDirty(brush.text(this, font, brush.use_antialias, getFontMetrics(font), p.x, p.y, text,
                    lm.getTemporaryRE(), paper));
            // The font setting and the text go to the recorder as one combined record.
            finishStroke(AnimationStroke.combine(AnimationStroke.setFont(ani_man, "Dialog", size, Font.PLAIN),
                    AnimationStroke.drawText(ani_man, p.x, p.y, text)));
            break;
        case BEZIER:
            // The first press puts both ends at p, and dragging moves the end. The second press
            // places the first control and copies it to the second. The third press places the
            // second control, and its release finishes the curve.
            if (bezier_count == 0) {
                startStroke();
                start = p;
                bezier[0] = bezier[1] = p;
                bezier_count = 2;
            } else {
                bezier[bezier_count++] = p;
                if (bezier_count == 3) bezier[3] = p;
            }
            drawPreview(p);
            break;
        default:
            // Line, rectangle and oval tools start a preview at the press point.
            startStroke();
            start = p;
            drawPreview(p);
        }
    }

    public void mouseDragged(MouseEvent e) {
        Point p = imagePoint(e);
        // The cursor follows every drag, even one that draws nothing.
        img_pan.updateMouseCursor(brush, p, img_pan.zoom);
        if (!drawing || (e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) return;
        switch (tool) {
        case SELECT:
            SelectionRasterEffects sre = lm.select_man.getTemporaryRE();
            Brush b = new Brush();
            // The previous rectangle is erased from the selection's temporary raster before the
            // new one is drawn.
            if (preview != null) b.cleanRectFill(preview.x, preview.y, preview.width, preview.height, sre);
            preview = b.rectFill(Math.min(start.x, p.x), Math.min(start.y, p.y),
                    Math.abs(p.x - start.x), Math.abs(p.y - start.y), sre, Paper.DEFAULT);
            img_pan.updateImageZoom(lm.select_man.updateSelection(preview));
            break;
        case MOVE:
            // The offset is always measured from the press point, so each drag redraws the whole
            // move rather than adding to it.
            refresh(lm.moveToTemp(p.x - start.x, p.y - start.y));
            if (lm.select_man.selectionRectangle != null)
                img_pan.updateImageZoom(lm.select_man.moveSelection(p.x - start.x, p.y - start.y));
            break;
        case FREEHAND:
            // Each drag joins the previous point to the new one, so fast movement leaves no gaps.
            Rectangle r = brush.line(p.x, p.y, last.x, last.y, lm.getTemporaryRE(), paper);
            chain = AnimationStroke.combine(chain, AnimationStroke.drawFreehand(p.x, p.y));
            addDirty(r);
            refresh(r);
            break;
        case BEZIER:
            // Dragging moves the point placed by the latest press.
            bezier[bezier_count - 1] = p;
            if (bezier_count == 3) bezier[3] = p;
            drawPreview(p);
            break;
        case FLOOD_FILL:
        case TEXT:
            break;
        default:
            drawPreview(p);
        }
        // Updated after every drag, whatever the tool.
        last = p;
    }

    public void mouseReleased(MouseEvent e) {
        if (!drawing || (e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) return;
        Point p = imagePoint(e);
        switch (tool) {
        case SELECT:
            drawing = false;
            // A press without a drag changes no selection and adds no undo state.
            if (preview == null) return;
            undo.addState(new UndoState(lang, lm, UndoState.SELECT_DRAW_ACTION, lm.current_layer_index,
                    lang.get("undo.select"), 0, 0, lm.width, lm.height));
            recordSelection();
            // Shift adds, Control subtracts, and otherwise the selection is replaced; Shift wins
            // when both are held.
            int mode = e.isShiftDown() ? SelectionManager.ADD : e.isControlDown() ? SelectionManager.SUBTRACT : SelectionManager.SELECT;
            img_pan.updateImageZoom(lm.select_man.select(mode));
            img_pan.repaint();
            preview = null;
            break;
        case MOVE:
            drawing = false;
            // The offset uses last, the final drag point, not the release point.
            int dx = last.x - start.x, dy = last.y - start.y;
            boolean selected = lm.select_man.selectionRectangle != null;
            // A zero move adds no undo state or record, but the move is still finished and the
            // temporary layer released.
            if (dx != 0 || dy != 0) {
                undo.addState(new UndoState(lang, lm, selected ? UndoState.LAYERSEL_DRAW_ACTION : UndoState.DRAW_ACTION,
                        lm.current_layer_index, 0, 0, lm.width, lm.height));
                ani_man.layerStroke(AnimationStroke.moveLayer(dx, dy));
            }
            lm.finishMove(dx, dy);
            if (selected) lm.select_man.finishSelectionMove(dx, dy);
            lm.setTempLayer(false);
            lm.newPixels();
            lm.current_layer.updateThumb();
            img_pan.repaint();
            break;
        case FREEHAND:
            finishStroke(AnimationStroke.combine(chain, AnimationStroke.drawFreehandDone()));
            break;
        case LINE:
            finishStroke(AnimationStroke.drawLine(start.x, start.y, p.x, p.y));
            break;
        case BEZIER:
            // A release with two or three points placed leaves the curve pending for the next
            // press.
            if (bezier_count == 4) finishStroke(bezierStroke());
            break;
        case RECT:
            finishStroke(AnimationStroke.drawRectangle(start.x, start.y, p.x, p.y));
            break;
        case RECT_FILL:
            finishStroke(AnimationStroke.drawRectangleFill(start.x, start.y, p.x, p.y));
            break;
        case OVAL:
            finishStroke(AnimationStroke.drawOval(start.x, start.y, p.x, p.y));
            break;
        case OVAL_FILL:
            finishStroke(AnimationStroke.drawOvalFill(start.x, start.y, p.x, p.y));
            break;
        }
    }

    public void mouseMoved(MouseEvent e) {
        int size = brush_size.getValue(), style = brush_style.getSelection();
        // The cursor brush is generated again only when the size or style has changed.
        if (brush == null || brush.original_width != size || brush.style != style)
            brush = new BrushState(size, size, 0, style).generateBrush();
        img_pan.updateMouseCursor(brush, imagePoint(e), img_pan.zoom);
    }

    public void mouseExited(MouseEvent e) {
        img_pan.updateMouseCursor(brush, null, img_pan.zoom);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    //---- Files --------------------------------------
    void save(File f) {
        // try-with-resources closes the file whether the encode succeeds or throws.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            // Documents are always written in UTF-8, whatever encoding they were read in.
            new LsdEncoder(lm, 9).encode(out, "UTF-8");
            status.setText(lang.get("general.saved") + " " + f.getName());
        } catch (IOException ex) {
            status.setText(lang.get("general.save_failed") + " " + f.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Opens a .png image as a one-layer canvas of its size, or a document. A file that cannot be
     * read leaves the picture as it was.
     */
    void open(File f) {
        try {
            // The whole file is read into memory, so a document can be decoded twice from the same
            // bytes.
            byte[] data = Files.readAllBytes(f.toPath());
            // The format is chosen by the file name's ending alone, ignoring case.
            if (f.getName().toLowerCase().endsWith(".png")) {
                // Sizes of -1 grab the whole image at its own size, and true asks for
                // default-model ARGB pixels.
                PixelGrabber pg = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(
                        new PNGImageProducer(new ByteArrayInputStream(data))), 0, 0, -1, -1, true);
                // Checked before setup, so a PNG that fails to decode leaves the canvas untouched.
                if (!pg.grabPixels() || (pg.getStatus() & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
                    throw new IOException(lang.get("general.bad_image"));
                // The canvas becomes one layer of the image's size and keeps the current
                // background.
                lm.setup(pg.getWidth(), pg.getHeight(), lm.background, 1);
                System.arraycopy((int[]) pg.getPixels(), 0, lm.layers[0].pl.pixels, 0, lm.length);
                lm.layers[0].updateThumb();
            } else {
                // A damaged document is found on a scratch layer manager before the picture is touched.
                new LsdDecoder(new LayerManager(this, lang, hover, null, null, new lList(), 0, 1, 1, 1))
                        .decode(new ByteArrayInputStream(data));
                new LsdDecoder(lm).decode(new ByteArrayInputStream(data));
            }
        } catch (IOException | RuntimeException | InterruptedException ex) {
            status.setText(lang.get("general.open_failed") + " " + f.getName() + ": " + ex.getMessage());
            return;
        }
        // Set only after a successful load.
        lm.load_image = f.getPath();
        restart();
        status.setText(lang.get("general.opened") + " " + f.getName());
    }

    /** Starts the view, selection, undo list and recorder afresh for the canvas lm now holds. */
    private void restart() {
        lm.newPixels();
        img_pan.setImage(lm.combined_image);
        setZoom(1f);
        // The old selection is dropped with its manager, and a new one is made at the new size.
        lm.select_man = new SelectionManager(img_pan, lm.width, lm.height);
        img_pan.setSelection(false, false, null);
        // The recorder is rebuilt before the UndoManager that takes it, so history from the
        // previous canvas cannot be undone into the new one.
        ani_man = new AnimationManager(lm.width, lm.height, lm.background, lm.layer_count);
        lm.ani_man = ani_man;
        while (undoList.getComponentCount() > 0) undoList.removeItem(0);
        undo = new UndoManager(lang, ani_man, this, undoList);
        undo.setButtons(undo_button, redo_button);
        lm.undo_manager = undo;
        // setup chose the bottom layer before the document's settings were read: the layer editor
        // is brought in step by choosing it again.
        LayerHandler bottom = lm.current_layer;
        lm.current_layer = null;
        lm.selectLayer(bottom);
        // Lays the frame out again for the new sizes.
        validate();
    }
}
