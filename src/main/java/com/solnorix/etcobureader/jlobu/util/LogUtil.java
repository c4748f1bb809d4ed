/*
 * Thin wrappers over android.util.Log that print only when debugEnabled is true.
 */
package com.solnorix.etcobureader.jlobu.util;

import android.os.Environment;
import android.util.Log;

import com.solnorix.etcobureader.jlobu.settings.Flags;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Android Logger
 * 
 *
 */
public class LogUtil {

    /**
     * Taken from Flags.enabled when the class loads; because it is public and mutable, a later
     * change takes effect on the next call.
     */
    public static boolean debugEnabled = Flags.enabled;
    private static final String logFilePath = Environment.getExternalStorageDirectory().getPath() + "/myLog/general.txt";
    private static String defaultTag ="MyLog";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", Locale.ENGLISH);

    /**
     * The single-argument form logs at error level under the fixed tag "MyLog".
     */
    public static void error(String message) {
        if(debugEnabled){
            Log.e(defaultTag, message);
        }
    }

    public static void error(String tag, String message) {
        if(debugEnabled){
            Log.e(tag, message);
        }
    }

    /**
     * info and debug use the same gate and differ only in log level.
     */
    public static void info(String tag, String message) {
        if(debugEnabled){
            Log.i(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if(debugEnabled){
            Log.d(tag, message);
        }
    }
}
