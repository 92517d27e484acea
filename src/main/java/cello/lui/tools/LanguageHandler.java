package cello.lui.tools;
// STUB (to be replaced)
import java.util.Hashtable;
public class LanguageHandler {
    public LanguageHandler(String resource) { }
    public String get(String key) { return key; }
    public String get(String key, Hashtable table) { return key; }
}
