/*
 * Routes debug output to three Logger methods, one each for plain messages, objects and JSON.
 * Output is produced only while the static enabled flag is true, and the flag starts false.
 */
package com.solnorix.etc.utils;

import com.solnorix.utils.Logger;

public class DebugLog {
    private static boolean enabled = false;

    public static void logMessage(String message) {
        if (enabled) {
            Logger.a(message);
        }
    }

    public static void logObject(Object object) {
        if (enabled) {
            Logger.d(object == null ? "null" : object);
        }
    }

    public static void logJson(String json) {
        if (enabled) {
            Logger.b(json);
        }
    }
}
