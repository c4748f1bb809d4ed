// Stand-in for the maker's StringDecoder: passes text through unchanged (no encoding scheme is
// written here, so configured texts are kept in plain form).
package com.solnorix.utils;

public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String text) {
        return text;
    }
}
