/*
 * Holds the plugin's debug flag, derived from the host's wallet environment: debug is on for any
 * environment other than production. initialize also copies the flag into
 * PluginCommonsEnvironment.
 */
package com.solnorix.plugin.admin.commons.env;

import com.solnorix.host.ConfigurationService;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.plugincommons.env.PluginCommonsEnvironment;

public class PluginEnvironment {

    /**
     * Stays false until initialize runs.
     */
    private static boolean debugEnabled = false;

    /**
     * 是否启用了调试模式
     *
     * @return true-启用调试模式, false-未启用调试模式
     */
    public static boolean getDebugEnabled() {
        return debugEnabled;
    }

    /**
     * 初始化插件环境变量
     */
    public static void initialize() {
        debugEnabled = !isProEnvironment();
        PluginCommonsEnvironment.debugEnabled = debugEnabled;
    }

    /**
     * 是否为生产环境
     *
     * @return true-生产环境，false-非生产环境
     */
    private static boolean isProEnvironment() {
        ConfigurationService.PluginWalletEnv env = HostServiceClient.getInstance().getPluginWalletEnv();
        // A null environment counts as production, so debug stays off when the host reports none.
        return null == env || ConfigurationService.PluginWalletEnv.PRO == env;
    }
}
