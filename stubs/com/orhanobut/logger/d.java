// Stand-in for the obfuscated logger facade of com.orhanobut:logger (its Logger under the name d): a() logs an object, b() a message.
package com.orhanobut.logger;

import android.util.Log;

public final class d {
    private static final String TAG = "PRETTY_LOGGER";

    public static void a(Object object) {
        Log.d(TAG, String.valueOf(object));
    }

    public static void b(String message) {
        Log.d(TAG, message);
    }
}
