package cello.lui.tools;
// STUB (to be replaced)
import java.awt.Component;
public class ProgressHandler {
    public ProgressHandler(LanguageHandler lang, Component main, String title, String message, String note, int min, int max, boolean a, boolean b) { }
    public void close() { }
    public void increment() { }
    public void setNote(String s) { }
}
