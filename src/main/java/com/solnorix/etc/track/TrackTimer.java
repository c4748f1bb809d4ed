/*
 * Times two open-card steps with process-wide static start marks and reports each elapsed
 * millisecond value through EtcTracker.logOpenCardLabel. The metric name serves both as the map
 * key and as the label.
 */
package com.solnorix.etc.track;

import java.util.HashMap;

/**
 * 功能：埋点用计时器
 */
public final class TrackTimer {

    /**
     * Both marks start at 0, so a track call made without its mark measures from the epoch, which
     * is far over two hours, and reports nothing.
     */
    private static long fillInStartTime = 0;
    private static long openCardStartTime = 0;

    public static void markFillInStart() {
        fillInStartTime = System.currentTimeMillis();
    }

    /**
     * Example: a mark set 95000 ms earlier reports time_fill_in_information_0727 = 95000; a
     * non-positive gap, or one of 7200000 ms (two hours) or more, is dropped. The mark is not
     * reset, so a later call measures from the same start.
     */
    public static void trackFillInDuration() {
        HashMap<String, String> map = new HashMap<>();
        long duration = System.currentTimeMillis() - fillInStartTime;
        // 只统计两小时以内的时长
        if (duration > 0 && duration < 7200000L) {
            final String FILL_IN_INFORMATION_TIME = "time_fill_in_information_0727";
            map.put(FILL_IN_INFORMATION_TIME, String.valueOf(duration));
            EtcTracker.logOpenCardLabel(map, FILL_IN_INFORMATION_TIME);
        }

    }

    public static void markOpenCardStart() {
        openCardStartTime = System.currentTimeMillis();
    }

    /**
     * Same two-hour rule as trackFillInDuration, applied to the span started by markOpenCardStart.
     */
    public static void trackOpenCardDuration() {
        HashMap<String, String> map = new HashMap<>();
        long duration = System.currentTimeMillis() - openCardStartTime;
        // 只统计两小时以内的时长
        if (duration > 0 && duration < 7200000L) {
            final String OPEN_CARD_TIME = "time_open_card";
            map.put(OPEN_CARD_TIME, String.valueOf(duration));
            EtcTracker.logOpenCardLabel(map, OPEN_CARD_TIME);
        }
    }
}
