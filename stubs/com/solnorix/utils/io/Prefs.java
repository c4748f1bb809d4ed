// Stand-in for the maker's Prefs IO helper.
package com.solnorix.utils.io;

import java.io.Closeable;
import java.io.IOException;

public final class Prefs {

    private Prefs() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // quietly
            }
        }
    }
}
