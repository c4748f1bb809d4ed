/*
 * Each enum constant holds its own start timestamp for timing a business flow and reports elapsed
 * time as a coarse bucket label rather than raw milliseconds. A caller either marks a start with
 * openCardStart and later calls openCardFinish(), which measures from that mark and reports
 * through TrackReporter, or passes a measured duration to openCardFinish(long) or
 * openCardCheckTime, which report through BusinessTracker. When EtcPrefixUtils.isCurrentUserEtc()
 * is true, the duration is reported under the agent_-prefixed key.
 */
package com.solnorix.etc.track;

import com.solnorix.track.BusinessTracker;
import com.solnorix.etc.utils.EtcPrefixUtils;

import java.util.HashMap;

/**
 * 功能：统计开卡充值时间点
 */
public enum DurationTimeTrack {
    OPEN_CARD,  //开卡
    RECHARGE; //充值

    private static final String WITHIN_ONE_MINUTES = "within_1_minute";
    private static final String WITHIN_FIVE_MINUTES = "1_to_5_minute";
    private static final String WITHIN_TEN_MINUTES = "5_to_10_minute";
    private static final String WITHIN_FIFTEEN_MINUTES = "10_to_15_minute";
    private static final String WITHIN_TWENTY_MINUTES = "15_to_20_minute";
    private static final String WITHIN_TWENTY_FIVE_MINUTES = "20_to_25_minute";
    private static final String WITHIN_THIRTY_MINUTES = "25_to_30_minute";
    private static final String WITHIN_MORE_THAN_THIRTY_MINUTES = "30_minute_more_than";

    /**
     * Per-constant state, so OPEN_CARD and RECHARGE time independently; it is zero until
     * openCardStart runs and is never cleared, so a second finish measures again from the same
     * start.
     */
    private long mOpenCardStartTime;

    public void openCardStart() {
        this.mOpenCardStartTime = System.currentTimeMillis();
    }

    public long getOpenCardStartTime() {
        return this.mOpenCardStartTime;
    }


    public void openCardFinish() {
        try {
            // An unset start, or a clock that moved back and gives a non-positive gap, reports
            // nothing.
            if (mOpenCardStartTime > 0) {
                long gap = System.currentTimeMillis() - mOpenCardStartTime;
                if (gap > 0) {
                    HashMap<String, String> map = new HashMap<>();
                    if (EtcPrefixUtils.isCurrentUserEtc()) {
                        map.put("agent_open_card_duration_block", getTrackTimeValue(gap));
                    } else {
                        map.put("open_card_duration_block", getTrackTimeValue(gap));
                    }
                    TrackReporter.track("etc_business_track", "etc_management_open_card", map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports the bucket for a duration the caller measured and ignores non-positive values; the
     * event goes straight to BusinessTracker, keyed by the same agent check.
     */
    public void openCardFinish(long durationMs) {
        if (durationMs > 0) {
            try {
                HashMap<String, String> map = new HashMap<>();
                if (EtcPrefixUtils.isCurrentUserEtc()) {
                    map.put("agent_open_card_duration_block", getTrackTimeValue(durationMs));
                    BusinessTracker.getInstance().trackEvent("etc_business_track", "etc_management_open_card", "agent_open_card_duration_block", getTrackTimeValue(durationMs));
                } else {
                    map.put("open_card_duration_block", getTrackTimeValue(durationMs));
                    BusinessTracker.getInstance().trackEvent("etc_business_track", "etc_management_open_card", "open_card_duration_block", getTrackTimeValue(durationMs));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always uses the single open_card_check_time key, with no agent check.
     */
    public void openCardCheckTime(long durationMs) {
        if (durationMs > 0) {
            try {
                BusinessTracker.getInstance().trackEvent("etc_business_track", "etc_management_open_card", "open_card_check_time", getTrackTimeValue(durationMs));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Truncates to whole seconds and returns the first bucket whose upper bound is not exceeded.
     * For example, 90500 ms gives 90 s, which is above 60 and at most 300, so 1_to_5_minute; 60999
     * ms gives 60 s and stays within_1_minute; 1801 s or more falls to 30_minute_more_than.
     */
    private String getTrackTimeValue(long durationMs) {
        long seconds = durationMs / 1000;
        return seconds <= 60 ?
                WITHIN_ONE_MINUTES : seconds > 60 && seconds <= 300 ?
                WITHIN_FIVE_MINUTES : seconds > 300 && seconds <= 600 ?
                WITHIN_TEN_MINUTES : seconds > 600 && seconds <= 900 ?
                WITHIN_FIFTEEN_MINUTES : seconds > 900 && seconds <= 1200 ?
                WITHIN_TWENTY_MINUTES : seconds > 1200 && seconds <= 1500 ?
                WITHIN_TWENTY_FIVE_MINUTES : seconds > 1500 && seconds <= 1800 ?
                WITHIN_THIRTY_MINUTES : WITHIN_MORE_THAN_THIRTY_MINUTES;
    }


}
