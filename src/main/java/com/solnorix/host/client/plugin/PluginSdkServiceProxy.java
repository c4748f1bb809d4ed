package com.solnorix.host.client.plugin;

/**
 * The host's "PluginSdkService" as the plug-in sees it: versions of installed plug-ins.
 */
public interface PluginSdkServiceProxy {

    String getInstalledPluginVersionName(String packageName);

    int getInstalledPluginVersionCode(String packageName);
}
