/*
 * Decides whether the current device model may read cards by exact match on Build.MODEL, against
 * either a fixed set of three models or an '&'-separated list looked up under "vef_device_list".
 * The static forceDisabled flag makes isSupported, isBuiltinSupported and isRemoteSupported return
 * false, and so makes createReader return a PiccReader. isAnyModelSupported ignores that flag.
 */
package com.solnorix.etcobureader.reader;

import android.os.Build;
import android.text.TextUtils;

import com.elvelin.gz.hcb.CardChannel;
import com.solnorix.etcobureader.utils.DelegateHolder;

/**
 * DeviceModelChecker checks if a device model was on the support list
 */
public class DeviceModelChecker {

    private static boolean forceDisabled = false;

    public static boolean isSupported() {
        if (forceDisabled) return false;
        return isBuiltinSupported() || isRemoteSupported();
    }

    public static boolean isBuiltinSupported() {
        return !forceDisabled && isBuiltinModel();
    }

    private static boolean isBuiltinModel() {
        return Build.MODEL.equals("SQ27") || Build.MODEL.equals("i9000S") || Build.MODEL.equals("SQ27T");
    }

    public static boolean isRemoteSupported() {
        return !forceDisabled && isInRemoteList();
    }

    private static boolean isInRemoteList() {
        String ret = DelegateHolder.getInstance().lookup("vef_device_list");
        // An empty or missing lookup falls back to "X990". With "X990&A8", model "A8" matches but
        // "a8" does not.
        if (TextUtils.isEmpty(ret)) {
            ret = "X990";
        }
        boolean flag = false;
        if (ret != null) {
            String[] items = ret.split("&");
            for (String item : items) {
                flag = flag || Build.MODEL.equals(item);
            }
        }
        return flag;
    }

    public static CardChannel createReader() throws Exception {
        return isRemoteSupported() ? new EtcCardReader(1) : new PiccReader();
    }

    public static void setForceDisabled(boolean disabled) {
        forceDisabled = disabled;
    }

    public static boolean isAnyModelSupported() {
        return isBuiltinModel() || isInRemoteList();
    }
}
