/*
 * Runs work on the Android main thread. A call already on that thread runs the Runnable at once
 * unless post is true. Otherwise the Runnable is queued on a Handler bound to the main looper and
 * runs later.
 */
package com.solnorix.etcobureader.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == getMainThread();
    }

    public static void runOnMainThread(Runnable r) {
        runOnMainThread(r, false);
    }

    public static void runOnMainThread(Runnable r, boolean post) {
        if (isMainThread() && !post) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
