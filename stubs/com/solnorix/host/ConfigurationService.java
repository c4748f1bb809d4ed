// Stand-in for the host app's ConfigurationService: answers the host environment, taken from the
// system property "host.env" (DEV, TEST or PRO; DEV when unset).
package com.solnorix.host;

import com.solnorix.phantom.communication.IService;

public class ConfigurationService implements IService {

    public enum PluginWalletEnv {
        DEV, TEST, PRO
    }

    @Override
    public Object call(String method, Object... args) {
        if ("getPluginWalletEnv".equals(method) || "getHostEnv".equals(method)) {
            return PluginWalletEnv.valueOf(System.getProperty("host.env", PluginWalletEnv.DEV.name()));
        }
        throw new UnsupportedOperationException(method);
    }
}
