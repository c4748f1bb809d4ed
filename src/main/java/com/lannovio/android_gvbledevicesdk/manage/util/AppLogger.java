/*
 * Sends each message to Android logcat at the matching level and to FileLogger as "[tag] msg".
 */
package com.lannovio.android_gvbledevicesdk.manage.util;

import android.util.Log;

/**
 * 应用日志工具
 */
public class AppLogger {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        FileLogger.logInfo("[" + tag + "] " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        FileLogger.logError("[" + tag + "] " + msg);
    }
}
