/*
 * Routes tracking events to PluginReporter through two channels, plain report and reportData,
 * chosen by a mode number. Mode 0 uses the plain channel, 1 the data channel, and 2 both, plain
 * first. A single string value is wrapped in a one-entry map under the key data. A null value or
 * map falls back to the report call that takes only the event id and label.
 */
package com.solnorix.etc.track;

import android.support.annotation.Nullable;

import com.solnorix.plugin.reporter.PluginReporter;

import java.util.HashMap;
import java.util.Map;

public class TrackReporter {

    // mode: 0 普通上报，1 数据上报，2 两者都上报
    private static void dispatchText(String eventId, String label, String dataValue, int mode) {
        // Any mode other than 1 or 2 falls back to plain reporting.
        switch (mode) {
            case 1:
                sendEventData(eventId, label, dataValue);
                break;
            case 2:
                trackPlain(eventId, label, dataValue);
                sendEventData(eventId, label, dataValue);
                break;
            default:
                trackPlain(eventId, label, dataValue);
                break;
        }
    }

    private static void dispatchMap(String eventId, String label, Map<String, String> map, int mode) {

        switch (mode) {
            case 1:
                sendEventMap(eventId, label, map);
                break;
            case 2:
                sendEvent(eventId, label, map);
                sendEventMap(eventId, label, map);
                break;
            default:
                sendEvent(eventId, label, map);
                break;
        }
    }

    public static void track(String eventId, String label, String value) {
        dispatchText(eventId, label, value, 0);
    }

    public static void track(String eventId, String label, Map<String, String> map) {
        dispatchMap(eventId, label, map, 0);
    }

    /**
     * Mode 2 sends the same map through report and then reportData.
     */
    public static void trackBoth(String eventId, String label, Map<String, String> map) {
        dispatchMap(eventId, label, map, 2);
    }

    /**
     * Example: the value "42" becomes {data=42} and goes through sendEvent; a null value reports
     * the event with just its id and label.
     */
    private static void trackPlain(String eventId, String label, @Nullable String value) {
        if (value != null) {
            Map<String, String> map = new HashMap<>(1);
            map.put("data", value);
            sendEvent(eventId, label, map);
        } else {
            PluginReporter.INSTANCE.report(eventId, label);
        }
    }

    /**
     * A null map reports the event id and label alone, so null is never passed on as parameters.
     */
    private static void sendEvent(String eventId, String label, Map<String, String> map) {
        if (map != null) {
            PluginReporter.INSTANCE.report(eventId, label, map);
        } else {
            PluginReporter.INSTANCE.report(eventId, label);
        }
    }

    /**
     * Mirrors trackPlain, but on the reportData channel.
     */
    private static void sendEventData(String eventId, String label, @Nullable String value) {
        if (value != null) {
            Map<String, String> map = new HashMap<>(1);
            map.put("data", value);
            sendEventMap(eventId, label, map);
        } else {
            PluginReporter.INSTANCE.reportData(eventId, label);
        }
    }

    private static void sendEventMap(String eventId, String label, Map<String, String> map) {
        if (map != null) {
            PluginReporter.INSTANCE.reportData(eventId, label, map);
        } else {
            PluginReporter.INSTANCE.reportData(eventId, label);
        }
    }
}
