/*
 * Holds a colour parser that returns null, instead of throwing, for null or unreadable input.
 */
package cello.lui;

import java.awt.Color;

public class lApplet {

    /** Reads "#rrggbb", "0xrrggbb" or a decimal number; anything else gives null. */
    public static Color decodeColor(String s) {
        if (s == null) return null;
        try {
            return Color.decode(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
