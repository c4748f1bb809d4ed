// Stand-in for the host's business event reporter (BusinessTracker): keeps the reported events
// in memory (no network); a plug-in may install its own tracker through setTracker/register.
package com.solnorix.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessTracker {

    private static BusinessTracker sInstance = new BusinessTracker();

    private final List<String> events = new ArrayList<>();

    public static BusinessTracker getInstance() {
        return sInstance;
    }

    public static void setTracker(BusinessTracker tracker) {
        sInstance = tracker;
    }

    public static void register(BusinessTracker tracker) {
        setTracker(tracker);
    }

    public void track(String module, String action) {
        trackEvent(module, action, null);
    }

    public void track(String tag, String module, String action, Object value) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(action, value);
        trackEvent(tag, module, params);
    }

    public void trackWithExtra(String module, String action, String key, Object value) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(key, value);
        trackEvent(module, action, params);
    }

    public void trackWithData(String module, String action, Map<String, Object> data) {
        trackEvent(module, action, data == null ? null : new HashMap<>(data));
    }

    public void trackEvent(String category, String action, String key, Object value) {
        trackWithExtra(category, action, key, value);
    }

    public void trackEvent(String category, String action, HashMap<String, Object> params) {
        onTrackEvent(category, action, params);
    }

    public void trackPage(String category, String action, HashMap<String, Object> params) {
        onTrackPage(category, action, params);
    }

    public void onTrackEvent(String eventId, String eventLabel, HashMap<String, Object> attributes) {
        record("event", eventId, eventLabel, attributes);
    }

    public void onTrackPage(String pageId, String pageTitle, HashMap<String, Object> attributes) {
        record("page", pageId, pageTitle, attributes);
    }

    private synchronized void record(String kind, String id, String label, HashMap<String, Object> attributes) {
        events.add(kind + ":" + id + "/" + label + (attributes == null ? "" : attributes.toString()));
    }
}
