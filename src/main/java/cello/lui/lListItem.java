package cello.lui;
// STUB (to be replaced)
public class lListItem extends lComponent {
    public lListItem(String text) { }
    public void setText(String s) { }
}
