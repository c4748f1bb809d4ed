/*
 * Reads online configuration values from the host by key; the one-argument form passes null as the
 * default.
 */
package com.solnorix.etc.utils;

import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;

public final class PluginConfigHelper {

    public static String getConfig(String key) {
        return HostServiceClient.getInstance().getOnlineConfig(key, null);
    }

    public static String getConfig(String key, String defaulf) {
        return HostServiceClient.getInstance().getOnlineConfig(key, defaulf);
    }
}
