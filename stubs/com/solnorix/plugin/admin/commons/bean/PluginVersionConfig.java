// Stand-in for the admin commons library's PluginVersionConfig: one minimum plug-in version entry.
package com.solnorix.plugin.admin.commons.bean;

public class PluginVersionConfig {

    public String applicationId;
    public String applicationName;
    public int versionCode;
}
