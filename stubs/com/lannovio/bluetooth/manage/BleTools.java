// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): logging and delay helpers.
package com.lannovio.bluetooth.manage;

import android.util.Log;

public class BleTools {
    public static void log(String message) {
        Log.d("BleApi", message);
    }

    public static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
