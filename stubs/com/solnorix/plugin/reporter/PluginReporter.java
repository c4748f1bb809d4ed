// Stand-in for the host's plug-in event reporter: keeps the events in memory (no network).
package com.solnorix.plugin.reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum PluginReporter {
    INSTANCE;

    private final List<String> events = new ArrayList<>();

    public void report(String eventId, String label) {
        report(eventId, label, null);
    }

    public synchronized void report(String eventId, String label, Map<String, String> params) {
        events.add("event:" + eventId + "/" + label + (params == null ? "" : params.toString()));
    }

    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public void reportData(String eventId, String label) {
        reportData(eventId, label, null);
    }

    public synchronized void reportData(String eventId, String label, Map<String, String> params) {
        events.add("data:" + eventId + "/" + label + (params == null ? "" : params.toString()));
    }
}
