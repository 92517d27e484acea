package cello.lui;
// STUB (to be replaced)
public class lToggleButton extends lButton {
    public lToggleButton(ImageIcon icon) { super(icon); }
    public lToggleButton(lToggleButtonGroup group, String text) { super(text); }
    public boolean isPressed() { return false; }
    public void setPressed(boolean b) { }
    public void setDrawStyle(int s) { }
}
