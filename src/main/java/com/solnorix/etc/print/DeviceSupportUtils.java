/*
 * Decides whether this device may print by looking for Build.MODEL, exactly and case-sensitively,
 * in the supported_device_list array resource. A miss logs the model and returns false.
 */
package com.solnorix.etc.print;

import android.content.Context;
import android.os.Build;

import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.Logger;

public final class DeviceSupportUtils {

    public static boolean isDeviceSupported(Context context) {
        String[] supportedDeviceList = context.getResources().getStringArray(R.array.supported_device_list);
        String buildModel = Build.MODEL;
        for (String name : supportedDeviceList) {
            if (name.equals(buildModel)) {
                return true;
            }
        }
        Logger.log("DeviceUtils", "brand name=" + buildModel);
        return false;
    }

}
