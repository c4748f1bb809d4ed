// Stand-in for the host app's RouterService: keeps the routes plug-ins register
// ({"route":"package/class"}) and answers lookups.
package com.solnorix.host.router;

import com.solnorix.host.HostService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class RouterService {

    private static final RouterService INSTANCE = new RouterService();

    private final ConcurrentHashMap<String, String> routes = new ConcurrentHashMap<>();

    public static RouterService getInstance() {
        return INSTANCE;
    }

    public void register(String routesJson, HostService.Callback callback) {
        try {
            JSONObject json = new JSONObject(routesJson);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                routes.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(routesJson, e);
        }
        if (callback != null) {
            callback.onData(routesJson);
        }
    }

    /** The "package/class" registered for route, or null. */
    public String lookup(String route) {
        return route == null ? null : routes.get(route);
    }
}
