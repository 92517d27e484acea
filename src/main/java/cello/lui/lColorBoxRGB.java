package cello.lui;
// STUB (to be replaced)
public class lColorBoxRGB extends lComponent {
    public lColorBoxRGB(int mask, int value) { }
    public void addChangeListener(ChangeListener l) { }
    public int getValue() { return 0; }
    public void setValue(int v) { }
}
