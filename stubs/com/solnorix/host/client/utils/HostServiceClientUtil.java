// Stand-in for the host client library's HostServiceClientUtil: calls the phantom "hostService".
package com.solnorix.host.client.utils;

import com.solnorix.host.HostService;
import com.solnorix.phantom.communication.CommunicationServiceManager;
import com.solnorix.phantom.communication.IService;

public final class HostServiceClientUtil {

    private HostServiceClientUtil() {
    }

    public static Object callHostService(String serviceName, int mode, String params,
                                         HostService.Callback callback) throws Exception {
        IService service = CommunicationServiceManager.getService("hostService");
        if (service == null) {
            throw new Exception("service is null");
        }
        return service.call("hostServiceMethod", serviceName, mode, params, callback);
    }
}
