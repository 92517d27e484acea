package cello.lui;
// STUB (to be replaced)
public class lColorBoxSB extends lComponent {
    public lColorBoxSB() { }
    public void addChangeListener(ChangeListener l) { }
    public int getColorInt() { return 0; }
    public void setColor(int c) { }
}
