/*
 * Loads key-value strings once in the constructor and turns read failures into an unchecked
 * exception. The resource is read through a UTF-8 reader, not the ISO 8859-1 that Properties.load
 * assumes for a byte stream. get falls back to the key itself, and the two-argument get fills
 * {name} placeholders from a table.
 */
package cello.lui.tools;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Hashtable;
import java.util.Properties;

/** The program's strings, read from a UTF-8 properties file on the class path. */
public class LanguageHandler {

    Properties strings = new Properties();

    public LanguageHandler(String resource) {
        try (Reader in = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8")) {
            strings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The string for key, or the key itself when the file has none. */
    public String get(String key) {
        return strings.getProperty(key, key);
    }

    /** The string for key with each {name} replaced by table.get(name); unknown names stay as they are. */
    public String get(String key, Hashtable table) {
        String s = get(key);
        StringBuilder out = new StringBuilder();
        int pos = 0;
        int open;
        while ((open = s.indexOf('{', pos)) >= 0) {
            int close = s.indexOf('}', open);
            // An opening brace with no closing brace after it ends the scan, and the rest of the
            // text, brace included, is copied as it is.
            if (close < 0) break;
            Object value = table.get(s.substring(open + 1, close));
            out.append(s, pos, open);
            // Example: "Saved {n} of {total}" with n = 3 and no total in the table gives "Saved 3
            // of {total}".
            out.append(value != null ? value.toString() : s.substring(open, close + 1));
            pos = close + 1;
        }
        return out.append(s.substring(pos)).toString();
    }
}
