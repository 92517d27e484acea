package cello.lascaux;
// STUB (to be replaced)
import java.awt.*;
public class lascaux extends Frame {
    Image getJarImage(String path) { return null; }
}
