package cello.lui;
// STUB (to be replaced)
import java.awt.event.*;
public class lButton extends lComponent {
    public lButton(String text) { }
    public lButton(ImageIcon icon) { }
    public void addActionListener(ActionListener l) { }
    public void loadMnemonic() { }
}
