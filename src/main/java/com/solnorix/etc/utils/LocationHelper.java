/*
 * Gives static access to the host's location service. getLocation returns the host's
 * latitude/longitude result, and registerLocationCallback asks the host for location data and logs
 * each string it delivers under the tag LocationHelper.
 */
package com.solnorix.etc.utils;

import com.solnorix.host.HostService;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.location.ResultLatLonModel;
import com.solnorix.utils.Logger;

public final class LocationHelper {

    private LocationHelper() {
    }

    public static ResultLatLonModel getLocation() {
        return HostServiceClient.getInstance().getLatLon();
    }

    public static void registerLocationCallback() {
        HostServiceClient.getInstance().requestLocation(new HostService.Callback() {
            @Override
            public void onData(String s) {
                Logger.log(LocationHelper.class.getSimpleName(), s);
            }
        });
    }
}
