/*
 * Hands objects or strings to the logging library only while enabled is true, and no member of
 * this class sets it.
 */
package com.solnorix.etcobureader.utils;

import com.orhanobut.logger.d;

public class DebugLogger {
    private static boolean enabled = false;

    public static void debugObject(Object o) {
        if (enabled) {
            d.a(o == null ? "null" : o);
        }
    }

    public static void debugString(String s) {
        if (enabled) {
            d.b(s);
        }
    }
}
