package com.solnorix.etc.router;

import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;

/**
 * Opens a route such as "wlqq://activity/etc_home" through the host's router.
 */
public final class EtcRouter {

    private EtcRouter() {
    }

    public static void openUrl(String url) {
        HostServiceClient.getInstance().dispatchRouterEvent(url);
    }
}
