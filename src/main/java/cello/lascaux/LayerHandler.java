/*
 * Holds one PixelLayer together with the LayerManager that composites it and a row in the layer
 * list. The constructor copies the layer's visibility and sizes an ARGB thumbnail with
 * ImagePanel.thumbSize, using the canvas size and the 40 by 30 area. updateThumb samples the
 * layer's pixels into that thumbnail. The setters write into the PixelLayer and then ask the
 * manager to recomposite. toggleVisible additionally records an undo state and an animation record
 * first. The inner row class paints the visibility box, thumbnail and name, and keeps clicks on
 * the box to itself.
 */
package cello.lascaux;

import cello.lui.lList;
import cello.lui.lListItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * One layer of a LayerManager: its pixels, name and visibility, and its row in the layer list.
 * The setters change the layer and recomposite; they record no undo, as UndoState calls them
 * while undoing.
 */
class LayerHandler {

    /**
     * Shared by painting, hit testing and the preferred size; changing one keeps all three in
     * step.
     */
    static final int BOX = 11;       // visibility box size
    static final int THUMB_W = 40;   // thumbnail area
    static final int THUMB_H = 30;

    String layerName;
    boolean visible;
    PixelLayer pl;
    int layerID;
    LayerListItem item;
    LayerManager lm;
    BufferedImage thumb;

    LayerHandler(int layerID, lList list, LayerManager lm, PixelLayer pl) {
        this.layerID = layerID;
        this.lm = lm;
        this.pl = pl;
        visible = pl.visible;
        Dimension d = ImagePanel.thumbSize(lm.width, lm.height, THUMB_W, THUMB_H);
        thumb = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
        item = new LayerListItem();
        // item must exist before updateThumb runs, because updateThumb repaints it.
        updateThumb();
    }

    /** Rebuilds the thumbnail from the layer's pixels. */
    void updateThumb() {
        int tw = thumb.getWidth(), th = thumb.getHeight();
        int[] t = ((DataBufferInt) thumb.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < th; y++) {
            // Nearest-neighbour sampling: thumbnail row y reads canvas row y * height / th, and
            // long keeps the products from overflowing. Example: on a 400x300 canvas with a 40x30
            // thumbnail, thumbnail pixel (3, 2) reads canvas row 20, column 30. That is index 20 *
            // 400 + 30 = 8030.
            int row = (int) ((long) y * lm.height / th) * lm.width;
            for (int x = 0; x < tw; x++) {
                t[y * tw + x] = pl.pixels[row + (int) ((long) x * lm.width / tw)];
            }
        }
        item.repaint();
    }

    void setSelected(boolean b) {
        item.setSelected(b);
    }

    void setVisible(boolean v) {
        visible = v;
        pl.visible = v;
        item.repaint();
        lm.newPixels();
    }

    void setOpacity(int o) {
        pl.opacity = o;
        lm.newPixels();
    }

    void setMixType(int m) {
        pl.mix_type = m;
        lm.newPixels();
    }

    /** A click on the box shows or hides the layer, as one undo step. */
    void toggleVisible() {
        // The undo state is added before the change. The recorder receives the new value,
        // !visible, before setVisible flips the field. Without an animation manager only the undo
        // state and the change happen.
        lm.undo_manager.addState(new UndoState(lm.lang, lm, UndoState.LAYER_VISIBILITY_ACTION, layerID));
        if (lm.ani_man != null) lm.ani_man.layerStroke(AnimationStroke.setLayerVisible(layerID, !visible));
        setVisible(!visible);
    }

    /** The list row: visibility box, thumbnail and name. */
    class LayerListItem extends lListItem {

        /**
         * Set on every press, so a press outside the box clears it and lets the following release
         * and click through.
         */
        boolean boxPressed = false;

        LayerListItem() {
            // The label is empty because paintContents draws layerName itself.
            super("");
        }

        LayerHandler getLH() {
            return LayerHandler.this;
        }

        public Dimension getPreferredSize() {
            Insets in = getInsets();
            FontMetrics fm = getFontMetrics(getFont());
            // Width is the margins and parts in the order paintContents lays them out: 2, box, 6,
            // thumbnail area, 6, name, 4, plus the insets.
            return new Dimension(2 + BOX + 6 + THUMB_W + 6 + fm.stringWidth(layerName) + 4 + in.left + in.right,
                                 THUMB_H + 4 + in.top + in.bottom);
        }

        boolean inBox(int x, int y) {
            Insets in = getInsets();
            // The box is centred vertically in the content height, and x and y are shifted so that
            // (0, 0) is the box's top-left corner.
            int by = (getHeight() - in.top - in.bottom - BOX) / 2;
            x -= in.left + 2;
            y -= in.top + by;
            return x >= 0 && x < BOX && y >= 0 && y < BOX;
        }

        // A press on the box toggles visibility; it and the release and click that follow do not
        // reach the list, so the row is not selected by it.
        protected void processMouseEvent(MouseEvent e) {
            switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                boxPressed = inBox(e.getX(), e.getY());
                if (boxPressed) {
                    toggleVisible();
                    e.consume();
                    return;
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
            case MouseEvent.MOUSE_CLICKED:
                if (boxPressed) {
                    e.consume();
                    return;
                }
                break;
            }
            super.processMouseEvent(e);
        }

        public void paintContents(Graphics g, Dimension size) {
            // Visibility box, ticked when visible.
            int x = 2, y = (size.height - BOX) / 2;
            g.setColor(Color.white);
            g.fillRect(x, y, BOX, BOX);
            g.setColor(Color.black);
            g.drawRect(x, y, BOX - 1, BOX - 1);
            if (visible) {
                // Each tick segment is drawn twice, one pixel apart, so the mark is two pixels
                // thick.
                g.drawLine(x + 2, y + 5, x + 4, y + 7);
                g.drawLine(x + 4, y + 7, x + 8, y + 3);
                g.drawLine(x + 2, y + 6, x + 4, y + 8);
                g.drawLine(x + 4, y + 8, x + 8, y + 4);
            }
            // Thumbnail: the bottom layer is shown over the canvas background, the others over white.
            int tw = thumb.getWidth(), th = thumb.getHeight();
            // The thumbnail is centred across the THUMB_W area that follows the box.
            x += BOX + 6 + (THUMB_W - tw) / 2;
            y = (size.height - th) / 2;
            g.setColor(layerID == 0 ? new Color(lm.background) : Color.white);
            g.fillRect(x, y, tw, th);
            g.drawImage(thumb, x, y, this);
            g.setColor(Color.gray);
            g.drawRect(x - 1, y - 1, tw + 1, th + 1);
            // Name
            FontMetrics fm = getFontMetrics(getFont());
            // The name is drawn grey when enabled is false.
            g.setColor(enabled ? Color.black : Color.gray);
            g.drawString(layerName, 2 + BOX + 6 + THUMB_W + 6, (size.height - fm.getHeight()) / 2 + fm.getAscent());
        }
    }
}
