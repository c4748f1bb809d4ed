/*
 * Chooses the plugin's host lists when the class is first used. Its static initializer asks the
 * host service for the environment. DEV, TEST or any other value builds one current resolver from
 * the debug, test or release string resource. A null environment leaves the current resolver null
 * and builds both the debug and release resolvers instead. Each string is looked up by resource
 * name in the runtime context's package.
 */
package com.solnorix.plugincommons.host;

import android.content.Context;

import com.solnorix.host.ConfigurationService;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.utils.Logger;
import com.solnorix.utils.PluginRuntime;

public class HostProvider {
    public static boolean enabled = true;
    private static HostResolver currentResolver;
    private static HostResolver debugResolver;
    private static HostResolver releaseResolver;

    static {
        Context context = PluginRuntime.getContext();
        ConfigurationService.PluginWalletEnv env = HostServiceClient.getInstance().getHostEnv();
        if (env != null) {
            if (ConfigurationService.PluginWalletEnv.DEV == env) {
                currentResolver = createDebugResolver(context);
            } else if (ConfigurationService.PluginWalletEnv.TEST == env) {
                currentResolver = createTestResolver(context);
            } else {
                currentResolver = createReleaseResolver(context);
            }
            debugResolver = null;
            releaseResolver = null;
        } else {
            currentResolver = null;
            debugResolver = createDebugResolver(context);
            releaseResolver = createReleaseResolver(context);
        }
    }

    private static HostResolver createDebugResolver(Context context) {

        // getIdentifier returns 0 when debug_hosts is missing, and getString then throws; inside
        // the static initializer that fails class initialization.
        String debugHosts = context.getResources().getString(getDebugHostsResId(context));

        Logger.debug("HostProvider", String.format("init debug host %s", debugHosts));

        return new HostResolver(debugHosts);
    }

    private static int getDebugHostsResId(Context context) {
        return context.getResources().getIdentifier(
                "debug_hosts",
                "string",
                context.getPackageName());
    }

    private static HostResolver createTestResolver(Context context) {
        HostResolver resolver;

        try {
            String testHosts = context.getResources().getString(getTestHostsResId(context));
            Logger.debug("HostProvider", String.format("init test host %s", testHosts));

            resolver = new HostResolver(testHosts);
        } catch (Exception e) {
            resolver = createDebugResolver(context);
        }

        return resolver;
    }

    private static int getTestHostsResId(Context context) {
        return context.getResources().getIdentifier(
                "test_hosts",
                "string",
                context.getPackageName());
    }

    private static HostResolver createReleaseResolver(Context context) {
        // Unlike the test case there is no fallback, so release_hosts must exist.
        String releaseHosts = context.getResources().getString(getReleaseHostsResId(context));

        Logger.debug("HostProvider", String.format("init release host %s", releaseHosts));

        return new HostResolver(releaseHosts);
    }

    private static int getReleaseHostsResId(Context context) {
        return context.getResources().getIdentifier(
                "release_hosts",
                "string",
                context.getPackageName());
    }
}
