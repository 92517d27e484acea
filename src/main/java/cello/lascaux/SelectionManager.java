package cello.lascaux;

import java.awt.Rectangle;

/**
 * Keeps two coverage buffers of one byte per pixel, stored row by row as width*height. Values are
 * read with &0xff, giving 0..255. The committed selection lives in selectionPixels and the one
 * being drawn or moved in temporarySelectionPixels.
 */
public class SelectionManager
{
    /** The selection pixel buffers */
    byte[] selectionPixels, temporarySelectionPixels, blankPixels;
    SelectionRasterEffects sre_temp;

    /** The width and height of the selection pixels */
    int width, height, length;

    /** The rectangle of the selection, and temporary selection */
    Rectangle selectionRectangle, temporaryRectangle;

    /** 'Selection modes' to be used with select() */
    public static final int SELECT = 0, ADD = 1, SUBTRACT = 2;

    /** The image panel to send messages to */
    ImagePanel img_pan;

    boolean displayingTemporary = false;

    public SelectionManager(ImagePanel img_pan, int width, int height)
    {
        this.width = width;
        this.height = height;
        this.img_pan = img_pan;
        length = width * height;
        selectionPixels = new byte[length];
        temporarySelectionPixels = new byte[length];
        sre_temp = new SelectionRasterEffects(temporarySelectionPixels, width, height);
        // One row of zeros, copied over rows of the temporary buffer to clear a rectangle.
        blankPixels = new byte[width];
        // The panel is handed this same array and reads it directly.
        img_pan.selectionPixels = selectionPixels;
    }

    public SelectionRasterEffects getTemporaryRE()
    {
        return sre_temp;
    }

    /** Adds the current temporary selection to the current set selection. Returns the union
      * of the current temporary selection and selection. (Clears the current temporary selection.)
      */
    public Rectangle select(int selectMode)
    {
        // Both rectangles are captured before deselectAll() may null the selection. The returned
        // union then covers every pixel whose coverage changed.
        Rectangle lastTempRect = temporaryRectangle;
        Rectangle lastSelectRect = selectionRectangle;
        int tempVal, selVal;

        if(selectMode == SELECT) deselectAll();
        if(lastTempRect == null) return null;
        // Subtracting from no selection leaves none, but the temporary pixels are still cleared.
        boolean none = selectMode == SUBTRACT && selectionRectangle == null;

        // This clips temporaryRectangle itself in place, because lastTempRect is the same object.
        if(lastTempRect.x < 0) { lastTempRect.width += lastTempRect.x; lastTempRect.x = 0; }
        if(lastTempRect.y < 0) { lastTempRect.height += lastTempRect.y; lastTempRect.y = 0; }
        if(lastTempRect.x + lastTempRect.width >= width) lastTempRect.width = width - lastTempRect.x;
        if(lastTempRect.y + lastTempRect.height >= height) lastTempRect.height = height - lastTempRect.y;
        if(lastTempRect.width <= 0 || lastTempRect.height <= 0) return null;

        for(int i = lastTempRect.y + lastTempRect.height; --i >= lastTempRect.y; )
        for(int j = lastTempRect.x + lastTempRect.width; --j >= lastTempRect.x; )
        {
            tempVal = ((int)temporarySelectionPixels[j + i*width] &0xff);
            selVal = ((int)selectionPixels[j + i*width] &0xff);
            if(selectMode == SUBTRACT)
            {
                // The selection is scaled by (256-t)/256. For example, sel 200 and t 128 give
                // 128*200>>8 = 100, and t 255 clears it.
                selectionPixels[j + i*width] = (byte)((((256-tempVal) * selVal)>>8));
            }
            else
            {
                // Coverage is combined as 255-(255-t)(255-s)/256, so t=s=128 gives 192. Unselected
                // pixels copy t directly, because the formula would turn t=0 into 1.
                if(selVal == 0) selectionPixels[j + i*width] = (byte)tempVal;
                else selectionPixels[j + i*width] = (byte)(255-(((255-tempVal) * (255-selVal))>>8));
            }
            temporarySelectionPixels[j + i*width] = 0;
        }
        if(!none) addSelection(lastTempRect);
        displayingTemporary = false;
        img_pan.selectionPixels = selectionPixels;
        img_pan.setSelection(true, false, selectionRectangle);
        if(lastSelectRect != null) return lastSelectRect.union(lastTempRect);
        return lastTempRect;
    }

    public Rectangle moveSelection(int dx, int dy)
    {
        Rectangle lastRect;

        if(selectionRectangle == null) return null;
        if(dx == 0 && dy == 0)
        {
            if(displayingTemporary)
            {
                displayingTemporary = false;
                img_pan.selectionPixels = selectionPixels;
                img_pan.setSelection(true, false, selectionRectangle);
            }
            return null;
        }

        // Each move rebuilds the temporary buffer from the committed selection, so dx and dy are
        // offsets from the selection's position and do not accumulate. The previous temporary area
        // is blanked first.
        if(temporaryRectangle != null)
        for(int i = temporaryRectangle.y + temporaryRectangle.height; --i >= temporaryRectangle.y; )
        {
            System.arraycopy(blankPixels, 0, temporarySelectionPixels, temporaryRectangle.x + i*width, temporaryRectangle.width);
        }
        // The previous shown area, either the temporary or the committed one, is used to build the
        // repaint union.
        lastRect = new Rectangle(temporaryRectangle == null? selectionRectangle: temporaryRectangle);
        temporaryRectangle = new Rectangle(selectionRectangle.x + dx, selectionRectangle.y + dy, selectionRectangle.width, selectionRectangle.height);
        temporaryRectangle = checkRectangle(temporaryRectangle);

        if(temporaryRectangle != null)
        {
            int x1 = selectionRectangle.x, x2 = selectionRectangle.x + dx;
            int len = selectionRectangle.width;

            // Clips so that source and destination columns stay within a row. For example, x=3 and
            // dx=-5 skip 2 source columns and start writing at column 0.
            if(x2 < 0) { len += x2; x1 -= x2; x2 = 0; }
            if(x1 + len > width) len = width - x1;
            if(x2 + len > width) len = width - x2;
            if(len > 0)
            {
                int y1 = selectionRectangle.y, y2 = selectionRectangle.y + selectionRectangle.height;
                if(y2 > height) y2--;
                // Only rows whose destination i+dy falls within 0..height-1 are copied.
                if(y1 + dy < 0) y1 = -dy;
                if(y2 + dy > height) y2 = height - dy;
                // A failed row is reported and skipped, and the remaining rows are still copied.
                for(int i = y2; --i >= y1; ) try{
                    System.arraycopy(selectionPixels, x1 + i*width, temporarySelectionPixels, x2 + (i + dy)*width, len);
                } catch(ArrayIndexOutOfBoundsException e)
                {
                    System.err.println("Error: " + (x1 + i*width) + "," + (x2 + (i + dy)*width) + " \n"
                                        + "y1=" + y1 + " \n" + "y2=" + y2 + " \n" + "x1=" + x1 + " \n" + "x2=" + x2 + " \n"
                                        + "len=" + len);
                }
            }
        }
        displayingTemporary = true;
        img_pan.selectionPixels = temporarySelectionPixels;
        img_pan.setSelection(true, false, temporaryRectangle);
        if(lastRect != null && temporaryRectangle != null) return lastRect.union(temporaryRectangle);
        return temporaryRectangle;
    }

    public final Rectangle getFinishRectangle(int dx, int dy)
    {
        // Gives the area to repaint when a move ends, or null if nothing moved.
        if((dx == 0 && dy == 0) || selectionRectangle == null || temporaryRectangle == null) return null;
        return temporaryRectangle.union(selectionRectangle);
    }

    public Rectangle finishSelectionMove(int dx, int dy)
    {
        if(dx == 0 && dy == 0)
        {
            // A move dragged back to its start may have left an earlier offset in the temporary
            // buffer; it is blanked so that a later selection does not take it in.
            if(temporaryRectangle != null)
            for(int i = temporaryRectangle.y + temporaryRectangle.height; --i >= temporaryRectangle.y; )
                System.arraycopy(blankPixels, 0, temporarySelectionPixels, temporaryRectangle.x + i*width, temporaryRectangle.width);
            temporaryRectangle = null;
            if(displayingTemporary)
            {
                displayingTemporary = false;
                img_pan.selectionPixels = selectionPixels;
                img_pan.setSelection(true, false, selectionRectangle);
            }
            return null;
        }
        return finishSelection();
    }

    /** Update the current location of the
     * temporary selection, retaining the pixel data.
     * (Sets the old selection pixels to the current set selection for ImagePanel)
     * Returns the union of the old temp selection rectangle
     * and new temp selection rectangle
     */
    public Rectangle updateSelection(Rectangle rc)
    {
        if(temporaryRectangle != null)
        {
            // The union is a new rectangle, as the old temporary one may be the selection's own.
            // nr copies that union before temporaryRectangle is replaced by rc alone.
            if(rc != null) temporaryRectangle = temporaryRectangle.union(rc);
        }
        else temporaryRectangle = rc;
        if(temporaryRectangle == null) return null;
        Rectangle nr = new Rectangle(temporaryRectangle);
        temporaryRectangle = rc;

        displayingTemporary = true;
        img_pan.selectionPixels = temporarySelectionPixels;
        // The panel receives both buffers while a temporary selection is being drawn.
        img_pan.oldSelectionPixels = selectionPixels;
        img_pan.setSelection(true, true, temporaryRectangle);
        return nr;
    }

    /** Set the current temporary selection
      * to the current selection, and clear it
      */
    public Rectangle finishSelection()
    {
        // From here on, selectionRectangle and temporaryRectangle refer to the same object.
        selectionRectangle = temporaryRectangle;
        // The whole buffer is copied, so committed coverage outside the temporary area takes the
        // temporary buffer's values.
        System.arraycopy(temporarySelectionPixels, 0, selectionPixels, 0, length);
        displayingTemporary = false;
        img_pan.selectionPixels = selectionPixels;
        img_pan.setSelection(true, false, selectionRectangle);
        if(temporaryRectangle != null)
        for(int i = temporaryRectangle.y + temporaryRectangle.height; --i >= temporaryRectangle.y; )
        {
            System.arraycopy(blankPixels, 0, temporarySelectionPixels, temporaryRectangle.x + i*width, temporaryRectangle.width);
        }
        return temporaryRectangle;
    }

    private void deselectAll()
    {
        selectionRectangle = checkRectangle(selectionRectangle);
        if(selectionRectangle == null) return;
        if(selectionRectangle.x + selectionRectangle.width > width)
            selectionRectangle.width--;
        if(selectionRectangle.y + selectionRectangle.height > height)
            selectionRectangle.height--;
        // Only pixels inside the clipped selection rectangle are zeroed.
        for(int i=selectionRectangle.y+selectionRectangle.height; --i >= selectionRectangle.y;)
        for(int j=selectionRectangle.x+selectionRectangle.width; --j >= selectionRectangle.x; )
            selectionPixels[j + i*width] = 0;
        selectionRectangle = null;
    }

    public void deselect()
    {
        deselectAll();
        img_pan.setSelection(false, false, null);
    }

    private void addSelection(Rectangle rc)
    {
        if(selectionRectangle == null) selectionRectangle = rc;
        else selectionRectangle.add(rc);
        selectionRectangle = checkRectangle(selectionRectangle);
    }

    /**
     * Mutates rc in place and returns it. It returns null when nothing of it lies inside the
     * image.
     */
    private Rectangle checkRectangle(Rectangle rc)
    {
        if(rc == null) return null;
        // crop the selection to be a legit area, without width or height > image, etc.
        if(rc.x < 0) { rc.width += rc.x; rc.x = 0; }
        if(rc.y < 0) { rc.height += rc.y; rc.y = 0; }
        if(rc.x + rc.width > width) rc.width = width - rc.x;
        if(rc.y + rc.height > height) rc.height = height - rc.y;
        if(rc.width <= 0 || rc.height <= 0) return null;

        return rc;
    }
}
