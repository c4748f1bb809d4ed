// Stand-in for the maker's string decoder (com.solnorix.utils.StringDecoder): no decoding scheme is
// known here, so the text comes back unchanged and the host lists are stored in plain form.
package com.solnorix.utils;

public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String text) {
        return text;
    }
}
