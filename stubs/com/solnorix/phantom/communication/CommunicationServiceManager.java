// Stand-in for the phantom plug-in framework's service registry: hands the plug-in the host's
// services (the host stand-ins in com.solnorix.host) by name.
package com.solnorix.phantom.communication;

import com.solnorix.host.ConfigurationService;
import com.solnorix.host.HostService;
import com.solnorix.host.region.RegionService;
import com.solnorix.host.router.RouterService;

import java.util.HashMap;
import java.util.Map;

public final class CommunicationServiceManager {

    /** Package of the host app that loads the plug-in. */
    private static final String HOST_PACKAGE = "com.solnorix.host";

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("hostService", HostService.getInstance());
        SERVICES.put("com.solnorix.host.ConfigurationService", new ConfigurationService());
        SERVICES.put("RouterService", RouterService.getInstance());
        SERVICES.put("RegionService", new RegionService());
    }

    private CommunicationServiceManager() {
    }

    public static IService getService(String name) {
        Object service = SERVICES.get(name);
        return service instanceof IService ? (IService) service : null;
    }

    public static Object getService(String name, Class<?> type) {
        Object service = SERVICES.get(name);
        return type.isInstance(service) ? service : null;
    }

    public static String getHostPackage() {
        return HOST_PACKAGE;
    }
}
