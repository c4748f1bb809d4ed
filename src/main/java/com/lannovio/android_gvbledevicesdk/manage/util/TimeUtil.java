/*
 * Blocks the calling thread for a given number of milliseconds, printing the stack trace if
 * interrupted, and formats the current time with a SimpleDateFormat pattern.
 */
package com.lannovio.android_gvbledevicesdk.manage.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间控制
 */
public class TimeUtil {

    public static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static String formatNow(String format){
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }
}
