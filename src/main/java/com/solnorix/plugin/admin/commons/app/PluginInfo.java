package com.solnorix.plugin.admin.commons.app;

/**
 * Identity of the running plug-in, filled by its Application at start.
 */
public class PluginInfo {

    public static String applicationId;
    public static String pluginName;
    public static String packageName;
    public static String versionName;
    public static int versionCode;
}
