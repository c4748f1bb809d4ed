// Stand-in for the plug-in commons library's environment flags.
package com.solnorix.plugincommons.env;

public final class PluginCommonsEnvironment {

    public static boolean debugEnabled;

    private PluginCommonsEnvironment() {
    }
}
