package cello.lui.tools;
// STUB (to be replaced)
import java.awt.Component;
public class HoverListener {
    public HoverListener(cello.lui.lLabel status) { }
    public void add(Component c, String text) { }
}
