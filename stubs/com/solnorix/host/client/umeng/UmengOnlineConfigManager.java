// Stand-in for the host's online configuration (Umeng online params): no remote values are
// known here, so every key answers the caller's default.
package com.solnorix.host.client.umeng;

public final class UmengOnlineConfigManager {

    private UmengOnlineConfigManager() {
    }

    public static String getParamValue(String key, String defaultValue) {
        return defaultValue;
    }
}
