/*
 * A horizontal value picker drawn as a sunken track and a raised knob. A press starts a drag:
 * fireLife(true) goes out first, then the value under the pointer is applied. Each drag motion
 * maps x through valueAt into changeValue, which clamps, repaints and notifies AdjustmentListeners
 * only when the value really changes, and the release fires fireLife(false). Program calls such as
 * setValue and the Adjustable setters clamp and repaint but notify no one.
 */
package cello.lui;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * A horizontal slider: a track with a knob, min at the left and max at the right. A drag fires
 * lifeStarted, then an AdjustmentEvent per change of the value, then lifeFinished.
 */
public class lSlider extends lComponent implements Adjustable {

    static final int KNOB = 9; // knob width

    int min, max, value;
    int visible = 0;           // the highest value is max - visible
    int unit = 1, block = 16;  // steps as an Adjustable reports them
    boolean dragging = false;

    public lSlider(int min, int max, int value) {
        this.min = min;
        this.max = max;
        this.value = clamp(value);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void addAdjustmentListener(AdjustmentListener l) {
        listenerList.add(AdjustmentListener.class, l);
    }

    public void removeAdjustmentListener(AdjustmentListener l) {
        listenerList.remove(AdjustmentListener.class, l);
    }

    public void addLifeListener(LifeListener l) {
        listenerList.add(LifeListener.class, l);
    }

    //---- Adjustable --------------------------------
    public int getOrientation() {
        return HORIZONTAL;
    }

    public int getMinimum() {
        return min;
    }

    public void setMinimum(int min) {
        this.min = min;
        value = clamp(value);
        repaint();
    }

    public int getMaximum() {
        return max;
    }

    public void setMaximum(int max) {
        this.max = max;
        value = clamp(value);
        repaint();
    }

    public int getUnitIncrement() {
        return unit;
    }

    public void setUnitIncrement(int u) {
        unit = u;
    }

    public int getBlockIncrement() {
        return block;
    }

    public void setBlockIncrement(int b) {
        block = b;
    }

    public int getVisibleAmount() {
        return visible;
    }

    public void setVisibleAmount(int v) {
        visible = v;
        value = clamp(value);
        repaint();
    }

    public int getValue() {
        return value;
    }

    /** Sets the value without an event. */
    public void setValue(int v) {
        v = clamp(v);
        if (v == value) return;
        value = v;
        repaint();
    }

    int clamp(int v) {
        // When max - visible is below min, the outer max makes min win, so the value then is min.
        // Example: min 0, max 100, visible 10 turns 95 into 90.
        return Math.max(min, Math.min(max - visible, v));
    }

    //---- Events ------------------------------------
    void changeValue(int v) {
        v = clamp(v);
        if (v == value) return;
        value = v;
        repaint();
        AdjustmentEvent e = new AdjustmentEvent(this, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                AdjustmentEvent.TRACK, value);
        // The array is read as class, listener pairs, so the loop steps by two and calls only the
        // AdjustmentListener entries, in list order.
        Object[] l = listenerList.getListenerList();
        for (int i = 0; i < l.length; i += 2) {
            if (l[i] == AdjustmentListener.class) ((AdjustmentListener) l[i + 1]).adjustmentValueChanged(e);
        }
    }

    void fireLife(boolean started) {
        EventObject e = new EventObject(this);
        Object[] l = listenerList.getListenerList();
        for (int i = 0; i < l.length; i += 2) {
            if (l[i] != LifeListener.class) continue;
            if (started) ((LifeListener) l[i + 1]).lifeStarted(e);
            else ((LifeListener) l[i + 1]).lifeFinished(e);
        }
    }

    /** The value under x (component coordinates). */
    int valueAt(int x) {
        Insets in = getInsets();
        // span is the distance the knob's left edge can travel; it is at least 1, so a zero-width
        // slider still yields a value.
        int span = Math.max(1, getWidth() - in.left - in.right - KNOB);
        // The pointer is taken as the knob's centre, hence the KNOB / 2 shift. Example: width 109,
        // no insets, min 0, max 100, visible 0 gives span 100, and x 54 gives round(50 * 100 /
        // 100) = 50. Results outside the range are clamped later in changeValue.
        return min + Math.round((float) (x - in.left - KNOB / 2) * (max - visible - min) / span);
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            // A disabled slider ignores the press, so no drag starts and the matching release is
            // ignored too.
            if (!enabled) return;
            dragging = true;
            fireLife(true);
            changeValue(valueAt(e.getX()));
            break;
        case MouseEvent.MOUSE_RELEASED:
            // Only a release that ends a drag fires lifeFinished, so started and finished events
            // stay paired.
            if (!dragging) return;
            dragging = false;
            fireLife(false);
            break;
        }
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragging) changeValue(valueAt(e.getX()));
    }

    //---- Painting ----------------------------------
    public Dimension getPreferredSize() {
        if (preferredSize != null) return super.getPreferredSize();
        Insets in = getInsets();
        return new Dimension(100 + in.left + in.right, 15 + in.top + in.bottom);
    }

    public void paintContents(Graphics g, Dimension size) {
        int range = Math.max(1, max - visible - min);
        int span = Math.max(1, size.width - KNOB);
        // Inverts valueAt: the knob's left edge is (value - min) * span / range. For example,
        // value 50 of 0..100 with span 100 puts it at 50; range is at least 1 for the case where
        // max - visible equals min.
        int kx = (value - min) * span / range;
        int ty = size.height / 2 - 2;
        // Sunken track
        g.setColor(Color.gray);
        // Grey top and left edges against white bottom and right edges make the track look sunken;
        // the knob below uses the opposite order to look raised.
        g.drawLine(KNOB / 2, ty, KNOB / 2 + span, ty);
        g.drawLine(KNOB / 2, ty, KNOB / 2, ty + 3);
        g.setColor(Color.darkGray);
        g.fillRect(KNOB / 2 + 1, ty + 1, span - 1, 2);
        g.setColor(Color.white);
        g.drawLine(KNOB / 2, ty + 3, KNOB / 2 + span, ty + 3);
        g.drawLine(KNOB / 2 + span, ty, KNOB / 2 + span, ty + 3);
        // Raised knob
        int h = size.height - 1;
        g.setColor(!enabled ? lButton.faceDark : dragging ? lButton.faceOver : lButton.face);
        g.fillRect(kx, 0, KNOB, size.height);
        g.setColor(Color.white);
        g.drawLine(kx, 0, kx + KNOB - 1, 0);
        g.drawLine(kx, 0, kx, h);
        g.setColor(Color.gray);
        g.drawLine(kx, h, kx + KNOB - 1, h);
        g.drawLine(kx + KNOB - 1, 0, kx + KNOB - 1, h);
    }
}
