/*
 * Two global switches held as static fields: enabled starts true and verbose starts false.
 */
package com.solnorix.etcobureader.jlobu.settings;

public class Flags {

    public static boolean enabled = true;
    public static boolean verbose = false;
}
