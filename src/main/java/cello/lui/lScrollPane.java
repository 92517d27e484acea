package cello.lui;
// STUB (to be replaced)
import java.awt.*;
public class lScrollPane extends lComponent {
    public lScrollPane(Component view) { }
    public lViewport getViewport() { return null; }
    public void translateViewPosition(int dx, int dy) { }
}
