// Stand-in for the plug-in commons library's StringUtils: decode passes text through unchanged
// (no encoding scheme is written here).
package com.solnorix.plugincommons.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static String decode(String text) {
        return text;
    }
}
