/*
 * Shows the current mask mode as a box filled in the mask color with a localized label, and pushes
 * every change to LayerManager.setMask before repainting. A left click or the right arrow key
 * steps none, normal, reverse and back to none, and the left arrow steps backwards. A right click
 * takes the ColorManager's current color as the mask color. Painting indexes strings by mask_mode,
 * so the mode constants must stay within 0 to 2.
 */
package cello.lascaux;

import cello.lui.lComponent;
import cello.lui.tools.HoverListener;
import cello.lui.tools.LanguageHandler;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

class MaskButton extends lComponent {
    
    int color;
    Color drawColor;
    LayerManager lm;
    String[] strings;
    ColorManager cm;
    
    int mask_mode = LayerManager.MASK_NONE;
    
    public MaskButton(LayerManager lm, ColorManager cm, LanguageHandler lang, HoverListener hover, int initial_color) {
        this.lm = lm;
        color = initial_color;
        this.cm = cm;
        
        drawColor = new Color(color);
        hover.add(this, lang.get("tips.mask"));
        
        // Entries follow the mode order none, normal, reverse, which is the index mask_mode takes
        // when painting.
        strings = new String[3];
        strings[0] = lang.get("mask.none");
        strings[1] = lang.get("mask.normal");
        strings[2] = lang.get("mask.reverse");
        
        enableEvents(
            AWTEvent.FOCUS_EVENT_MASK |
            AWTEvent.KEY_EVENT_MASK |
            AWTEvent.MOUSE_EVENT_MASK);
    }
    
    public void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        
        switch (e.getID()) {
        case MouseEvent.MOUSE_RELEASED:
            // Modifiers are compared exactly, so a click with a key such as shift held matches
            // neither case and is ignored.
            switch (e.getModifiers()) {
            // Right button takes the current color as mask color and turns mode none into normal;
            // it repaints when the color or the mode changed.
            case MouseEvent.BUTTON3_MASK:
                if (cm.getColorInt()!=color) {
                    color = cm.getColorInt();
                    if (mask_mode==LayerManager.MASK_NONE) mask_mode = LayerManager.MASK_NORMAL;
                    lm.setMask(mask_mode, color);
                    drawColor = new Color(color);
                    repaintNow();
                } else if (mask_mode == LayerManager.MASK_NONE) {
                    mask_mode = LayerManager.MASK_NORMAL;
                    lm.setMask(mask_mode, color);
                    repaintNow();
                }
            break;
            case MouseEvent.BUTTON1_MASK:
                mask_mode++;
                if (mask_mode>LayerManager.MASK_REVERSE) mask_mode = LayerManager.MASK_NONE;
                // Cycling passes the LayerManager's current mask value rather than this button's
                // color field.
                lm.setMask(mask_mode, this.lm.mask);
                repaintNow();
                requestFocus();
            break;
            }
        break;
        }
    }

    public void paintContents(Graphics g, Dimension size) {
        g.setColor(drawColor);
        g.fillRect(1,1,size.width-1,size.height-1);
        g.setColor(drawColor.darker());
        g.drawLine(0,0,size.width-1,0);
        g.drawLine(0,0,0,size.height-1);
        
        // Text is drawn in XOR mode against the fill, so its color depends on drawColor;
        // setPaintMode below restores normal drawing.
        g.setXORMode(Color.gray);
        g.setColor(Color.white);
        Font font = getFont();
        g.setFont(font);
        
        FontMetrics fm = getFontMetrics(font);
        // Centers the label: a 60-wide box with 40-wide text gives x = 10, and height 20 with font
        // height 14 and ascent 11 puts the baseline at 3 + 11 = 14.
        int x_align = (size.width-fm.stringWidth(strings[mask_mode]))>>1;
        g.drawString(strings[mask_mode],x_align,((size.height-fm.getHeight())>>1)+fm.getAscent());
    
        g.setPaintMode();
    }
    
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        
        // The size follows the label of the current mode, so it can differ between modes, with 2
        // pixels of padding on each side.
        return new Dimension(fm.stringWidth(strings[mask_mode])+4,fm.getHeight()+4);
    }
    
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
    
    /**
     * Arrow keys act on release, and only while enabled. Left from none wraps to reverse, and the
     * method returns false in every case.
     */
    public boolean processComponentKeyEvent(KeyEvent e) {
        if (enabled) {
            switch (e.getID()) {
            case KeyEvent.KEY_RELEASED:
                if (e.getKeyCode()==KeyEvent.VK_RIGHT) {
                    mask_mode++;
                    if (mask_mode>LayerManager.MASK_REVERSE) mask_mode = LayerManager.MASK_NONE;
                    lm.setMask(mask_mode, this.lm.mask);
                    repaintNow();
                } else if (e.getKeyCode()==KeyEvent.VK_LEFT) {
                    mask_mode--;
                    if (mask_mode<0) mask_mode = LayerManager.MASK_REVERSE;
                    lm.setMask(mask_mode, this.lm.mask);
                
                    repaintNow();
                }
                
            break;
            case KeyEvent.KEY_TYPED:                
            break;
            }
        }
        return false;
    }

    public boolean isFocusTraversable() {
        return enabled || focus;
    }

    public void processFocusEvent(FocusEvent e) {
        super.processFocusEvent(e);
        over = focus = e.getID()==FocusEvent.FOCUS_GAINED;
        if (focus) scrollFocus(e);
    }
    
}
