// Stand-in for the maker's DeviceUtils: the device build fingerprint.
package com.solnorix.utils;

import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }
}
