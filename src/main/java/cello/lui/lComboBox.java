package cello.lui;
// STUB (to be replaced)
import java.awt.event.*;
public class lComboBox extends lComponent {
    public lComboBox(String[] items) { }
    public void addItemListener(ItemListener l) { }
    public lList getList() { return null; }
    public int getSelection() { return 0; }
    public void setSelection(int i) { }
}
