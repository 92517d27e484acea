package cello.lui;
// STUB (to be replaced)
public class lColorBoxH extends lComponent {
    public lColorBoxH(lColorBoxSB sb) { }
    public void setOrientation(int o) { }
}
