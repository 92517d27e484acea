package cello.lui;
// STUB (to be replaced)
import java.awt.*;
public class lViewport extends lComponent {
    public lViewport(Component view) { }
    public Component getView() { return null; }
    public Rectangle getViewRect() { return new Rectangle(); }
    public Point getCenterLocation() { return new Point(); }
    public void scrollRectToVisible(Rectangle r) { }
}
