// Stand-in for the maker's LogUtils: logging to android.util.Log plus the process-wide plug-in Context.
package com.solnorix.utils;

import android.content.Context;
import android.util.Log;

public final class LogUtils {

    private static Context sContext;

    private LogUtils() {
    }

    public static void init(Context context) {
        setContext(context);
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
