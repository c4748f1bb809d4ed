// Stand-in for the maker's text StringUtils.
package com.solnorix.utils.text;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
