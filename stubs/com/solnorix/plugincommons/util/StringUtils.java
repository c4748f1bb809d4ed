// Stand-in for the plug-in commons library's StringUtils: decode is StringDecoder's (text passes
// through unchanged; no encoding scheme is written here).
package com.solnorix.plugincommons.util;

import com.solnorix.utils.StringDecoder;

public final class StringUtils {

    private StringUtils() {
    }

    public static String decode(String text) {
        return StringDecoder.decode(text);
    }
}
