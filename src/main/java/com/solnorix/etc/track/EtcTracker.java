/*
 * Enriches an open-card tracking map with a label, a fixed version, the current time, the OBU
 * source and the chosen net number. It reports the map as both a normal event and a data event,
 * and echoes it to the debug log. The two trackEvent helpers forward a single string value to
 * TrackReporter's plain reporting.
 */
package com.solnorix.etc.track;

import com.storage.cache.CacheStore;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Etc跟踪工具
 */
public final class EtcTracker {

    /**
     * Writes into the caller's map, so etckey, version, date, obu and netno replace any values the
     * caller set under those names; a null map reports nothing.
     */
    public static void logOpenCardLabel(Map<String, String> map, String label) {
        if (map == null) {
            return;
        }

        map.put("etckey", label);
        map.put("version", "1.0.0");
        map.put("date", DateFormats.compactDashSecondFormatHolder.get().format(new Date()));
        // A failure in the device check or a cache read is printed and swallowed, so the event is
        // still sent, possibly without obu or netno.
        try {
            // On a supported device the OBU source is recorded as pos; otherwise the cached
            // ObuDevice value is used.
            if (DeviceModelChecker.isSupported()) {
                map.put("obu", "pos");
            } else {
                map.put("obu", CacheStore.getString("ObuDevice"));
            }
            map.put("netno", CacheStore.getString("chooseNetNumber"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        TrackReporter.trackBoth("etc_business_track", "label_open_card", map);

        // The debug dump reads the map after it has been reported, writing one key = value line
        // per entry.
        if (Logger.isDebug()) {
            StringBuilder stringBuilder = new StringBuilder();
            String eventId = "etc_business_track";
            String labelName = "label_open_card";
            stringBuilder.append("eventId = ").append(eventId).append("\r\n");
            stringBuilder.append("label = ").append(labelName).append("\r\n");
            for (Map.Entry<String, String> entry : map.entrySet()) {
                stringBuilder.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\r\n");
            }
            Logger.debugWithTag("EtcTrackerLog", stringBuilder.toString());
        }
    }

    public static void trackEvent(String label, String data) {
        TrackReporter.track("etc_business_track", label, data);
    }

    public static void trackEventData(String eventId, String label, String data) {
        TrackReporter.track(eventId,label,data);
    }
}
