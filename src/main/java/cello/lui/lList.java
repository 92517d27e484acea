package cello.lui;
// STUB (to be replaced)
import java.awt.event.*;
public class lList extends lComponent {
    public lList() { }
    public void addItemListener(ItemListener l) { }
    public void addDragListener(DragListener l) { }
    public void addItem(String s) { }
    public void insertItem(lListItem item, int row) { }
    public void removeItem(int row) { }
    public void removeItem(lListItem item) { }
    public void selectSingleItem(int row) { }
    public void selectSingleItem(lListItem item) { }
    public void setCursor(int row) { }
}
