// Stand-in for the maker's MainThread helper: posts work to the main looper.
package com.solnorix.utils;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    public static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }
}
