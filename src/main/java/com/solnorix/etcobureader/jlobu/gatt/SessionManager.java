/*
 * Process-wide single instance that holds a session counter string, plus a static flag set by
 * comparing keys. getInstance creates the object on its first call; getCounter reads the value
 * that setCounter stores, and checkKey updates verified.
 */
package com.solnorix.etcobureader.jlobu.gatt;

import java.util.Timer;
import java.util.TimerTask;

public class SessionManager {
    private static SessionManager counter = null;
    private static String lastKey = "";
    private static boolean verified = false;

    private final String TAG = SessionManager.class.getSimpleName();
    private Timer timer = null;
    private TimerTask timerTask = null;
    private Object lock = null;
    private long interval = 1000;
    private long lastTime = 0;
    private String counterHex = "A0";

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        if (counter == null) {
            counter = new SessionManager();
        }
        return counter;
    }

    public void checkKey(String key) {
        if (lastKey.equalsIgnoreCase(key)) {
            verified = true;
        } else {
            verified = false;
        }
    }

    public int getCounter() {
        // Drops the first character and parses the rest as decimal, so "A0" gives 0 and "A5" gives
        // 5; a non-digit remainder throws NumberFormatException.
        String counterStr = counterHex.substring(1);
        return Integer.parseInt(counterStr);
    }

    public void setCounter(String tmp) {
        counterHex = tmp;
    }

    public static void logMessage(String msg) {
    }
}
