/*
 * Shows an image scaled by a zoom factor inside gray margins that are a quarter of the scaled size
 * on each side, and animates a striped outline of a byte-mask selection over it. Zoom and image
 * changes recompute the scaled size and margins that the repaint, paint and mouse methods rely on.
 * Partial updates are clipped to the zoomed image and then to the viewport's visible rectangle
 * before they reach the base component. A brush cursor is erased and redrawn as it moves,
 * middle-button drags scroll the enclosing scroll pane, and other mouse events are shifted by the
 * margins before normal handling.
 */
package cello.lascaux;

import cello.lui.PseudoWheelListener;
import cello.lui.Timer;
import cello.lui.lComponent;
import cello.lui.lViewport;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Acts as its own listener for the selection timer, and as a wheel target that passes wheel events
 * on to another listener.
 */
public class ImagePanel extends lComponent implements ActionListener, PseudoWheelListener {

    protected Image img;
    ActionListener actionListener;
    /**
     * Scale from image pixels to panel pixels; 2.0 draws each image pixel as a 2x2 block.
     */
    float zoom = 1.0f;
    /**
     * False exactly when zoom is 1, which lets the repaint and outline code skip scaling.
     */
    boolean hasZoom = false;
    int width;   // image width
    int height;  // image height
    int zwidth;  // width adjusted by zoom
    int zheight; // height adjusted by zoom
    /**
     * A quarter of zwidth and zheight, used as insets and added to every image-space repaint; a
     * zwidth of 400 gives 100.
     */
    int margin_width;
    int margin_height;
    /**
     * Cached on the first partial repaint.
     */
    lViewport view = null;

    //---- Selection Parameters ----------------------
    boolean draw_selection = false;
    boolean showOldSelection = false;
    /**
     * One byte per image pixel in row-major order, indexed x + y * width; unsigned values above 48
     * count as selected.
     */
    byte[] selectionPixels;
    byte[] oldSelectionPixels;
    Rectangle selectionRectangle;
    Color selectionColor1 = new Color(20, 20, 20);
    Color selectionColor2 = new Color(200, 200, 200);
    /**
     * Phase of the stripe pattern, stepped down from 8 to 0 and back to 8 on each timer tick.
     */
    int rotation = 0;
    /**
     * Created when the selection is first shown, and stopped by actionPerformed once the selection
     * is hidden.
     */
    Timer selectionTimer;

    //---- Brush Cursor ------------------------------
    public Rectangle brushRect = null;
    public Point brushPoint = null;
    public float brushZoom = 1.0f;
    public Brush brush = null;

    //---- Mouse Variables ---------------------------
    public int no_cursor = 0; /* Global No Cursor */
    /**
     * Set only while a middle-button drag is in progress.
     */
    boolean temp_no_cursor = false;
    /**
     * Last drag point relative to the parent, so moving the panel while scrolling does not skew
     * the delta.
     */
    int dragx = 0;
    int dragy = 0;
    /**
     * When true, middle-button events fall through to ordinary handling.
     */
    boolean cancel_drag = false;
    PseudoWheelListener wheelListener;



    /**
     * setImage dereferences its argument, hence the null check; mouse, motion, key and focus
     * events are enabled so the process methods below receive them without registered listeners.
     */
    public ImagePanel(Image img) {
        this.img = img;
        if (img != null) setImage(img);
        //---- Create Panel ------------------------------
        super.disableMouseHack = true;  // Disabling Mouse Hack
        enableEvents(AWTEvent.FOCUS_EVENT_MASK |
                AWTEvent.KEY_EVENT_MASK |
                AWTEvent.MOUSE_EVENT_MASK |
                AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }


    //----------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------- Selection ------------------------------------
    //----------------------------------------------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
        // Each tick shifts the stripes one diagonal step; once the selection is hidden, the next
        // tick stops the timer.
        if (draw_selection) {
            rotation--;
            if (rotation < 0) rotation = 8;
            repaintSelection();
        } else {
            if (selectionTimer != null) selectionTimer.stop();
        }
    }

    /**
     * Converts selectionRectangle from image to panel coordinates, with the extra pixel covering
     * rounding of the scaled edges; needs a non-null selectionRectangle.
     */
    protected void repaintSelection() {
        if (hasZoom) {
            repaint(margin_width + (int) (0.5f + zoom * selectionRectangle.x),
                    margin_height + (int) (0.5f + zoom * selectionRectangle.y),
                    1 + (int) (0.5f + zoom * selectionRectangle.width),
                    1 + (int) (0.5f + zoom * selectionRectangle.height));
        } else {
            repaint(margin_width + selectionRectangle.x,
                    margin_height + selectionRectangle.y,
                    selectionRectangle.width,
                    selectionRectangle.height);
        }
    }

    /**
     * Narrows the request to the visible part of the viewport, so off-screen areas are not
     * repainted.
     */
    public void repaint(int x, int y, int w, int h) {
        if (view == null) view = getlViewport();
        Rectangle viewRect = view.getViewRect();
        // viewRect is narrowed in place to the overlap; a negative width or height means there is
        // none, so nothing is repainted.
        computeIntersection(x, y, w, h, viewRect);
        if (viewRect.width < 0 || viewRect.height < 0) return;
        super.repaint(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
    }

    /**
     * Same clipping as repaint, but sent through the base class's immediate repaint.
     */
    public void repaintNow(int x, int y, int w, int h) {
        if (view == null) view = getlViewport();
        Rectangle viewRect = view.getViewRect();
        computeIntersection(x, y, w, h, viewRect);
        if (viewRect.width < 0 || viewRect.height < 0) return;
        super.repaintNow(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
    }

    //---- Update Part of Picture --------------------
    public void updateImageZoom(Rectangle r) {
        // Scales an image-space rectangle and grows it one pixel each way to cover truncation, so
        // (10,10,5,5) at zoom 2 becomes (19,19,12,12).
        if (r == null) return;
        if (hasZoom) {
            updateImage((int)(r.x * zoom) - 1, (int)(r.y * zoom) - 1, (int)(r.width * zoom) + 2, (int)(r.height * zoom) + 2);
        } else {
            updateImage(r.x, r.y, r.width, r.height);
        }
    }

    public void updateImage() {
        updateImage(0, 0, width, height, false);
    }

    public void updateImage(int x, int y, int w, int h) {
        updateImage(x, y, w, h, false);
    }

    /**
     * Clips a zoomed-image rectangle to the image, optionally grows it one pixel on each side for
     * outlines that straddle its edge, then adds the margins and repaints at once.
     */
    private void updateImage(int x, int y, int w, int h, boolean expand) {
        // A negative origin is cut off by shrinking the size: x -3 with w 10 becomes x 0 with w 7.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (w <= 0 || h <= 0 || x > zwidth || y > zheight) return;
        if (w > zwidth - x) w = zwidth - x;
        if (h > zheight - y) h = zheight - y;
        // Growth happens after clipping, so an expanded area can reach one pixel into the margin.
        if (expand) {
            x -= 1;
            y -= 1;
            w += 2;
            h += 2;
        }
        repaintNow(x + margin_width, y + margin_height, w, h);
    }

    //----------------------------------------------------------------------------------------------------------
    //--------------------------------------- Zoom and Location -------------------------------------------------
    //----------------------------------------------------------------------------------------------------------

    public void setZoom(float zoom) {
        //---- Remove Older Cursor -----------------------
        brushPoint = null;
        //---- Set Values --------------------------------
        this.zoom = zoom;
        // The cursor point was cleared above so paint does not draw it at the old scale before the
        // next mouse update; sizes round to nearest, so zoom 1.5 on width 101 gives 152.
        zwidth = (int) (this.zoom * width + 0.5f);
        zheight = (int) (this.zoom * height + 0.5f);
        // Shifting right by 2 takes a quarter, so a zwidth of 400 gives margins of 100 and a
        // preferred width of 600.
        margin_width = zwidth >> 2;
        margin_height = zheight >> 2;
        setInsets(new Insets(margin_height, margin_width, margin_height, margin_width));
        //---- Resize panel ------------------------------
        setSize(zwidth, zheight);
        hasZoom = (zoom != 1);
        // revalidate lets the layout pick up the new preferred size.
        revalidate();
    }

    public Dimension getPreferredSize() {
        return new Dimension(zwidth + margin_width + margin_width, zheight + margin_height + margin_height);
    }

    public Dimension getMinimumSize() {
        return new Dimension(zwidth, zheight);
    }

    //----------------------------------------------------------------------------------------------------------
    //---------------------------------------------- Paint Methods ---------------------------------------------
    //----------------------------------------------------------------------------------------------------------

    //---- Paint Picture -----------------------------
    public void paintBackground(Graphics g, Dimension dim) {
        // Fills only when the clip reaches outside the image area: the clip is painted gray and a
        // black frame is drawn one pixel outside the image.
        Rectangle r = g.getClipBounds();
        if (r == null) return;
        if (r.x < margin_width || r.y < margin_height ||
            r.x + r.width > margin_width + zwidth ||
            r.y + r.height > margin_height + zheight) {
            g.setColor(Color.gray);
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(Color.black);
            g.drawRect(margin_width - 1, margin_height - 1, zwidth + 1, zheight + 1);
        }
    }

    public void paintContents(Graphics g, Dimension dim) {
        //---- Display Picture ---------------------------
        if (img != null) {
            // The returned array bounds the pixels to outline, with columns from selc[0] to
            // selc[2] and rows from selc[1] to selc[3], end exclusive; when zoomed, entries 4 to 7
            // are copied over them first.
            int[] selc = drawClippedScaledImage(g, g.getClipBounds(),
                    img, width, height, zwidth, zheight);
            //---- Display Selection -------------------------
            if (draw_selection && selc != null) {
                //---- Tracks which selection colour is currently set --------
                boolean usingColor1 = false;
                // usingColor1 mirrors the Graphics colour, which is set to selectionColor2 before
                // the loops, so setColor runs only when the stripe changes.
                boolean useColor1 = false;
                //---- get correct clip rect before applying hasZoom value ---
                if (hasZoom && selc.length >= 8) {
                    selc[0] = selc[4];
                    selc[1] = selc[5];
                    selc[2] = selc[6];
                    selc[3] = selc[7];
                }
                //---- Display Selection Rectangle ---------------------------
                g.setColor(selectionColor2);
                for (int j = selc[1]; j < selc[3]; j++) {
                    // Selection masks are indexed row-major, with one entry per image pixel.
                    int rowOffset = j * width;
                    for (int i = selc[0]; i < selc[2]; i++) {
                        //---- Old Selection -------------------------------
                        if (showOldSelection) {
                            // + binds tighter than >>, so stripes are four pixels wide along
                            // diagonals: i + j from 0 to 3 picks colour 1 and 4 to 7 picks colour
                            // 2. The old selection omits rotation, so its stripes stay still.
                            useColor1 = ((i + j >> 2) & 1) == 0;
                            if (useColor1 != usingColor1) {
                                usingColor1 = useColor1;
                                g.setColor(useColor1 ? selectionColor1 : selectionColor2);
                            }
                            drawSelectedPixel(hasZoom, i, j, i + rowOffset, g, oldSelectionPixels);
                        }
                        //---- Draw Selection Rectangle --------------------
                        useColor1 = ((i + j + rotation >> 2) & 1) == 0;
                        // The rotation term shifts these stripes on every tick, which animates the
                        // current outline.
                        if (useColor1 != usingColor1) {
                            usingColor1 = useColor1;
                            g.setColor(useColor1 ? selectionColor1 : selectionColor2);
                        }
                        drawSelectedPixel(hasZoom, i, j, i + rowOffset, g, selectionPixels);
                    }//end i loop
                }//end j loop
            }
            //---- Display Brush Cursor ----------------------
            if (no_cursor <= 0 && !temp_no_cursor && brushRect != null && brushPoint != null) {
                brush.drawCursor(g, brushPoint.x, brushPoint.y, zoom);
            }
        }
    }


    /**
     * Draws only boundary pixels: selected pixels on the image edge or next to an unselected
     * 4-neighbour. Edge tests come first in each condition, so neighbour reads never run past the
     * row or the array. selection must hold at least width * height entries.
     */
    private final void drawSelectedPixel(boolean hasZoom, int i, int j, int offset, Graphics g, byte[] selection) {
        if ((selection[offset] & 0xff) <= 48) return;
        if (hasZoom) {
            // Below zoom 1 several image pixels share one panel pixel, so each boundary pixel
            // becomes a single dot at its scaled position.
            if (zoom < 1) {
                if (j == 0 || i == 0 || i >= width - 1 || j >= height - 1 ||
                        (selection[offset - width] & 0xff) <= 48 ||
                        (selection[offset + 1] & 0xff) <= 48 ||
                        (selection[offset + width] & 0xff) <= 48 ||
                        (selection[offset - 1] & 0xff) <= 48) {
                    g.drawLine((int) (i * zoom), (int) (j * zoom), (int) (i * zoom), (int) (j * zoom));
                }
            } else {
                // Above zoom 1 each pixel is a block, and only the sides facing an unselected
                // neighbour are stroked; at zoom 4, pixel (2,3) spans x 8 to 11 and y 12 to 15, so
                // its top side runs from (8,12) to (11,12).
                if (j == 0 || (selection[offset - width] & 0xff) <= 48) {
                    g.drawLine((int) (i * zoom), (int) (j * zoom), (int) ((i + 1) * zoom) - 1, (int) (j * zoom));
                }
                if (i >= width - 1 || (selection[offset + 1] & 0xff) <= 48) {
                    g.drawLine((int) ((i + 1) * zoom) - 1, (int) (j * zoom), (int) ((i + 1) * zoom) - 1, (int) ((j + 1) * zoom) - 1);
                }
                if (j >= height - 1 || (selection[offset + width] & 0xff) <= 48) {
                    g.drawLine((int) (i * zoom), (int) ((j + 1) * zoom) - 1, (int) ((i + 1) * zoom) - 1, (int) ((j + 1) * zoom) - 1);
                }
                if (i == 0 || (selection[offset - 1] & 0xff) <= 48) {
                    g.drawLine((int) (i * zoom), (int) (j * zoom), (int) (i * zoom), (int) ((j + 1) * zoom) - 1);
                }
            }
        } else {
            // Unzoomed, boundary pixels are drawn one to one.
            if (j == 0 || i == 0 || i >= width - 1 || j >= height - 1 ||
                    (selection[offset - width] & 0xff) <= 48 ||
                    (selection[offset + 1] & 0xff) <= 48 ||
                    (selection[offset + width] & 0xff) <= 48 ||
                    (selection[offset - 1] & 0xff) <= 48) {
                g.drawLine(i, j, i, j);
            }
        }
    }


    /**
     * The draw_selection parameter shadows the field; a null or empty rectangle forces the
     * selection to be hidden.
     */
    public void setSelection(boolean draw_selection, boolean showOldSelection, Rectangle newSelectionRectangle) {
        if (newSelectionRectangle == null || newSelectionRectangle.width <= 0 || newSelectionRectangle.height <= 0) {
            draw_selection = false;
        }
        //---- cleanup current selection if necessary ----
        if (!draw_selection && selectionRectangle != null) repaintSelection();
        // The old outline area was repainted just before this step, so a hidden selection leaves
        // nothing behind once the rectangle is replaced.
        selectionRectangle = newSelectionRectangle;
        this.showOldSelection = showOldSelection;
        //---- setup timer for selection -----------------
        if (this.draw_selection == draw_selection) return;
        // The rectangle and old-selection flag are stored even when the shown state is unchanged;
        // only a change of state reaches the timer code.
        this.draw_selection = draw_selection;
        if (this.draw_selection) {
            // The timer is created once and then reused; hiding the selection leaves it running
            // until actionPerformed stops it on the next tick.
            if (selectionTimer == null) selectionTimer = new Timer(150, this);
            selectionTimer.start();
        }
    }

    /**
     * Maps the viewport centre to an image pixel: a centre of (300,250), margins of (100,75) and
     * zoom 2 give (100,88).
     */
    public Point getCenter() {
        Point center = getlViewport().getCenterLocation();
        center.translate(-margin_width, -margin_height);
        return new Point((int) (center.x / zoom + 0.5f), (int) (center.y / zoom + 0.5f));
    }


    //----------------------------------------------------------------------------------------------------------
    //------------------------------------------- Mouse Cursor methods -------------------------------------------
    //----------------------------------------------------------------------------------------------------------


    public void updateMouseCursor(Brush brush, Point newPoint, float zoomFactor) {
        // A move to the same point changes nothing and is skipped.
        if (brushPoint != null && newPoint != null && brushPoint.x == newPoint.x && brushPoint.y == newPoint.y) {
            return;
        }
        // Stored before the hidden check, so redraw_mouse uses the current brush once the cursor
        // returns.
        this.brush = brush;
        if (no_cursor > 0 || temp_no_cursor) {
            return;
        }
        redraw_mouse(newPoint);
    }

    //---- Redraw Mouse Cursor (Old and New) ----
    private void redraw_mouse(Point newPoint) {
        //---- Remove Older Cursor -----------------------
        brushPoint = null;
        //---- Make Invalid
        Rectangle oldRect = brushRect;
        // Old and new cursor areas are repainted as one union when they overlap, or separately
        // otherwise; each goes through updateImage with expand set, so outlines on the rectangle
        // edge are covered.
        Rectangle newRect = null;
        //---- Add New Cursor ----------------------------
        brushPoint = newPoint;
        // No rectangle is kept while the cursor is hidden, so the next redraw only erases the old
        // one.
        if (brushPoint != null && brush != null && no_cursor <= 0 && !temp_no_cursor) {
            brushRect = brush.getCursorRect(brushPoint.x, brushPoint.y, zoom);
            newRect = brushRect;
        } else {
            brushRect = null;
        }
        //---- Redraw Area, if necessary -----------------
        if (oldRect != null && newRect != null && oldRect.intersects(newRect)) {
            Rectangle stampedRect = oldRect.union(newRect);
            updateImage(stampedRect.x, stampedRect.y, stampedRect.width, stampedRect.height, true);
        } else {
            if (oldRect != null) updateImage(oldRect.x, oldRect.y, oldRect.width, oldRect.height, true);
            if (newRect != null) updateImage(newRect.x, newRect.y, newRect.width, newRect.height, true);
        }
    }


    //----------------------------------------------------------------------------------------------------------
    //--------------------------------------- Image Resizing Methods --------------------------------------------
    //----------------------------------------------------------------------------------------------------------

    //---- Finds new Image Thumbsize -------------------
    public static Dimension thumbSize(int width, int height, int maxWidth, int maxHeight) {
        // Images that already fit keep their size; larger ones are scaled down with aspectSize.
        if (width <= maxWidth && height <= maxHeight) return new Dimension(width, height);
        return aspectSize(width, height, maxWidth, maxHeight);
    }

    //---- Finds new Image size that fits in given size -
    public static Dimension aspectSize(int width, int height, int maxWidth, int maxHeight) {
        // The side with the larger ratio is pinned to its maximum: 800x600 into 200x200 gives
        // ratios 4 and 3, so the width becomes 200 and the height 600 / 4 = 150.
        double widthRatio = (double) width / (double) maxWidth;
        double heightRatio = (double) height / (double) maxHeight;
        int outWidth, outHeight;
        if (widthRatio < heightRatio) {
            outWidth = (int) ((double) width / heightRatio);
            outHeight = maxHeight;
        } else {
            outWidth = maxWidth;
            outHeight = (int) ((double) height / widthRatio);
        }
        return new Dimension(outWidth, outHeight);
    }


    //----------------------------------------------------------------------------------------------------------
    //---------------------------------------- Get/Set Image -------------------------------------------------
    //----------------------------------------------------------------------------------------------------------


    public void setImage(Image img) {
        this.img = img;
        // Sizes come from the image with this panel as observer, and the zoomed size and margins
        // follow as in setZoom.
        width = img.getWidth(this);
        height = img.getHeight(this);
        zwidth = (int) (zoom * width + 0.5f);
        zheight = (int) (zoom * height + 0.5f);
        margin_width = zwidth >> 2;
        margin_height = zheight >> 2;
        setInsets(new Insets(margin_height, margin_width, margin_height, margin_width));
        repaint();
    }

    public Image getImage() {
        return img;
    }


    //----------------------------------------------------------------------------------------------------------
    //------------------------------------------------- Mouse Handling ---------------------------------------
    //----------------------------------------------------------------------------------------------------------


    public void setWheelListener(PseudoWheelListener listener) {
        wheelListener = listener;
    }

    public void mouseWheelMoved(MouseEvent e, int wheelRotation) {
        // Ignored while disabled; otherwise passed to the listener given to setWheelListener.
        if (!enabled) return;
        wheelListener.mouseWheelMoved(e, wheelRotation);
    }

    //---- Redirect Events to appropriate operation ----
    public void processMouseEvent(MouseEvent e) {
        // Pressing any button takes keyboard focus.
        if (e.getID() == MouseEvent.MOUSE_PRESSED) requestFocus();
        if ((e.getModifiers() & InputEvent.BUTTON2_MASK) != 0 && !cancel_drag) { // Middle Button Pressed
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // The press point is kept relative to the parent, because scrolling moves the
                // panel under the mouse.
                Point p = getLocation();
                dragx = e.getX() + p.x;
                dragy = e.getY() + p.y;
                // The brush cursor is hidden and erased for the length of the drag.
                temp_no_cursor = true;
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                redraw_mouse(brushPoint);
            }
        } else {
            // Shifts coordinates so listeners see zoomed image positions with the margins removed.
            e.translatePoint(-margin_width, -margin_height);
            super.processMouseEvent(e);
        }
        // A release while dragging ends the drag state, restores the default cursor and redraws
        // the brush.
        if (temp_no_cursor && e.getID() == MouseEvent.MOUSE_RELEASED) {
            temp_no_cursor = false;
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            redraw_mouse(brushPoint);
        }
    }

    public void processMouseMotionEvent(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON2_MASK) != 0 && !cancel_drag) { // Middle Button Pressed
            if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                Point p = getLocation();
                int cx = e.getX() + p.x;
                int cy = e.getY() + p.y;
                // Scrolls by the change since the last drag point: moving the mouse 10 pixels
                // right passes -10 horizontally.
                if (getlScrollPane() != null) getlScrollPane().translateViewPosition(dragx - cx, dragy - cy);
                dragx = cx;
                dragy = cy;
            }
        } else {
            e.translatePoint(-margin_width, -margin_height);
            super.processMouseMotionEvent(e);
        }
    }

    /**
     * Lets focus traversal reach the panel, so the key events enabled in the constructor can
     * arrive.
     */
    public boolean isFocusTraversable() {
        return true;
    }
}
