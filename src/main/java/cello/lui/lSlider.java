package cello.lui;
// STUB (to be replaced)
import java.awt.event.*;
public class lSlider extends lComponent {
    public lSlider(int min, int max, int value) { }
    public void addAdjustmentListener(AdjustmentListener l) { }
    public void addLifeListener(LifeListener l) { }
    public int getValue() { return 0; }
    public void setValue(int v) { }
}
