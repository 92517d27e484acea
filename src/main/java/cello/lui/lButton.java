/*
 * Push button built on lComponent that paints its own face, frame and label in paintContents.
 * Mouse presses and releases become clicks, which notify the ActionListeners kept in listenerList.
 * A press sets down and repaints the button sunk; the release clears down and clicks only if the
 * pointer is still inside and the button is enabled. loadMnemonic strips an '&' from the text,
 * underlines the letter after it, and installs one global key dispatcher that turns Alt+letter
 * into the same click.
 */
package cello.lui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A push button with text and/or an icon. A press and a release inside it fire an ActionEvent
 * whose command is the text.
 */
public class lButton extends lComponent {

    static final Color face = new Color(0xd4d4d4);
    /**
     * Lighter face shown while the pointer is over an enabled button that is not pushed.
     */
    static final Color faceOver = new Color(0xe4e4e4);
    static final Color faceDark = new Color(0xb8b8b8);

    String text;
    ImageIcon icon;
    boolean down = false;     // the mouse is held on the button
    int mnemonic_index = -1;  // index in text of the underlined letter
    int mnemonic_key = 0;     // key code that Alt clicks with, 0 = none
    /**
     * Stops loadMnemonic from registering a second dispatcher for this button, because each
     * registration stays in the global focus manager.
     */
    boolean dispatcher_added = false;

    public lButton(String text) {
        this.text = text;
        init();
    }

    public lButton(ImageIcon icon) {
        this.icon = icon;
        init();
    }

    /**
     * Turns on mouse events so that processMouseEvent receives them without any listener being
     * added.
     */
    void init() {
        setFont(new Font("Dialog", Font.PLAIN, 12));
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // New text drops the mnemonic, so loadMnemonic must run again; the installed dispatcher
        // stays but ignores keys while mnemonic_key is 0.
        mnemonic_index = -1;
        mnemonic_key = 0;
        invalidate();
        repaint();
    }

    /** Takes the letter after an '&' of the text as the mnemonic: it is underlined and Alt+letter clicks. */
    public void loadMnemonic() {
        if (text == null) return;
        int i = text.indexOf('&');
        // With no '&', or with '&' as the last character, the text and the mnemonic stay
        // unchanged.
        if (i < 0 || i == text.length() - 1) return;
        char c = text.charAt(i + 1);
        // Removes only the first '&': "Sa&ve" becomes "Save", with index 2 (the 'v') underlined.
        text = text.substring(0, i) + text.substring(i + 1);
        mnemonic_index = i;
        mnemonic_key = KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
        invalidate();
        if (!dispatcher_added) {
            dispatcher_added = true;
            // The dispatcher sees key events before normal delivery; returning true consumes the
            // Alt press.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                public boolean dispatchKeyEvent(KeyEvent e) {
                    // Acts only on an Alt press of the mnemonic key while the button is enabled,
                    // showing and in the same window as the component that got the key.
                    if (e.getID() != KeyEvent.KEY_PRESSED || !e.isAltDown()
                            || mnemonic_key == 0 || e.getKeyCode() != mnemonic_key || !enabled || !isShowing()
                            || windowOf(e.getComponent()) != windowOf(lButton.this)) {
                        return false;
                    }
                    click();
                    return true;
                }
            });
        }
    }

    /**
     * Walks up the parents to the enclosing Window, or returns null if the chain ends first.
     */
    static Window windowOf(Component c) {
        while (c != null && !(c instanceof Window)) c = c.getParent();
        return (Window) c;
    }

    /** What a click does: fires the ActionEvent. */
    protected void click() {
        // Every listener receives the same event, with the current text as its command; the list
        // holds class and listener pairs, hence the step of 2.
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, text);
        Object[] l = listenerList.getListenerList();
        for (int i = 0; i < l.length; i += 2) {
            if (l[i] == ActionListener.class) ((ActionListener) l[i + 1]).actionPerformed(e);
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            // A disabled press leaves down false, so the matching release is ignored too.
            if (!enabled) return;
            down = true;
            repaint();
            break;
        case MouseEvent.MOUSE_RELEASED:
            if (!down) return;
            down = false;
            repaint();
            // Dragging out before the release un-sinks the button without clicking.
            if (enabled && contains(e.getX(), e.getY())) click();
            break;
        case MouseEvent.MOUSE_ENTERED:
        case MouseEvent.MOUSE_EXITED:
            // Repaints so the hover face follows the pointer.
            repaint();
            break;
        }
    }

    /** Drawn pushed in. */
    boolean isDown() {
        return down;
    }

    public Dimension getPreferredSize() {
        if (preferredSize != null) return super.getPreferredSize();
        Insets in = getInsets();
        int w = 0, h = 0;
        if (icon != null) {
            w = icon.getIconWidth();
            h = icon.getIconHeight();
        }
        if (text != null) {
            FontMetrics fm = getFontMetrics(getFont());
            if (w > 0) w += 4;
            w += fm.stringWidth(text);
            h = Math.max(h, fm.getHeight());
        }
        // Adds 12 pixels of width and 6 of height plus the insets; a 16x16 icon, 30-pixel text of
        // height 15 and zero insets give 62x22.
        return new Dimension(w + 12 + in.left + in.right, h + 6 + in.top + in.bottom);
    }

    public Dimension getMinimumSize() {
        // Equal to preferred, so layouts that honour minimum sizes never clip the label.
        return getPreferredSize();
    }

    public void paintContents(Graphics g, Dimension size) {
        boolean sunk = isDown();
        g.setColor(over && enabled && !sunk ? faceOver : face);
        g.fillRect(0, 0, size.width, size.height);
        paintFrame(g, size, sunk);
        // Face, then frame, then label, each drawn over the last; while pushed, the label moves
        // one pixel right and down.
        paintLabel(g, size, sunk ? 1 : 0);
    }

    /** The raised frame, or the sunken one while pushed in. */
    void paintFrame(Graphics g, Dimension size, boolean sunk) {
        int w = size.width - 1, h = size.height - 1;
        g.setColor(sunk ? Color.gray : Color.white);
        g.drawLine(0, 0, w, 0);
        g.drawLine(0, 0, 0, h);
        g.setColor(sunk ? Color.white : Color.gray);
        g.drawLine(0, h, w, h);
        g.drawLine(w, 0, w, h);
    }

    /** Icon then text, centred together, moved by shift when pushed in. */
    void paintLabel(Graphics g, Dimension size, int shift) {
        FontMetrics fm = getFontMetrics(getFont());
        int iw = icon == null ? 0 : icon.getIconWidth();
        int ih = icon == null ? 0 : icon.getIconHeight();
        int tw = text == null ? 0 : fm.stringWidth(text);
        // Centres icon, 4-pixel gap and text as one block; width 80, icon 16 and text 40 give x =
        // (80-16-40-4)/2 = 10.
        int x = (size.width - iw - tw - (iw > 0 && tw > 0 ? 4 : 0)) / 2 + shift;
        if (icon != null) {
            int y = (size.height - ih) / 2 + shift;
            icon.paintIcon(this, g, x, y);
            if (!enabled) {
                // Dims the icon toward the face colour.
                g.setColor(new Color(face.getRed(), face.getGreen(), face.getBlue(), 170));
                g.fillRect(x, y, iw, ih);
            }
            x += iw + 4;
        }
        if (text != null) {
            // Centres the font height, then adds the ascent to reach the baseline.
            int y = (size.height - fm.getHeight()) / 2 + fm.getAscent() + shift;
            g.setFont(getFont());
            g.setColor(enabled ? Color.black : Color.gray);
            g.drawString(text, x, y);
            if (mnemonic_index >= 0 && mnemonic_index < text.length()) {
                int ux = x + fm.stringWidth(text.substring(0, mnemonic_index));
                int uw = fm.charWidth(text.charAt(mnemonic_index));
                // Underlines one pixel below the baseline, starting where the preceding text ends
                // and as wide as the letter.
                g.drawLine(ux, y + 1, ux + uw - 1, y + 1);
            }
        }
    }
}
