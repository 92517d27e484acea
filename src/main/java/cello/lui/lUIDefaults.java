/*
 * Holds one global flag that is public and writable and starts as true.
 */
package cello.lui;

public class lUIDefaults {

    /** The Java 2 graphics (Graphics2D) are there. */
    public static boolean java_2 = true;
}
