/*
 * Checks that open-card durations are reported as labelled time blocks, and that the fill-in timer
 * reports only recent starts. setUp installs a tracker that turns each event into one
 * "id/label{attributes}" string, so the first test can compare the whole sequence at once.
 * HostService.userName is static, so tearDown restores the value captured when the test instance
 * was built. The second test counts only the PluginReporter entries added after it starts.
 */
package com.solnorix.etc.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnorix.host.HostService;
import com.solnorix.plugin.reporter.PluginReporter;
import com.solnorix.track.BusinessTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DurationTimeTrackTest {

    private final List<String> events = new ArrayList<>();
    /**
     * Captured when the instance is built, before any test changes the static user name; JUnit
     * builds a fresh instance for each test.
     */
    private final String userName = HostService.userName;

    @Before
    public void setUp() {
        BusinessTracker.setTracker(new BusinessTracker() {
            @Override
            public void onTrackEvent(String eventId, String eventLabel, HashMap<String, Object> attributes) {
                // The attributes map prints as {key=value}, which is the suffix the expected
                // strings spell out.
                events.add(eventId + "/" + eventLabel + attributes);
            }
        });
    }

    @After
    public void tearDown() {
        HostService.userName = userName;
    }

    @Test
    public void openCardDurationIsTrackedInFiveMinuteBlocksByUserKind() {
        // With the user etc_admin the attribute key gets the agent_ prefix; with driver01 it has
        // none.
        HostService.userName = "etc_admin";
        // 60_999 ms is still within_1_minute while 61_000 ms moves to 1_to_5_minute, so a block
        // ends 999 ms past its nominal limit; 1_800_999 and 1_801_000 show the same edge at 30
        // minutes.
        DurationTimeTrack.OPEN_CARD.openCardFinish(60_999L);
        DurationTimeTrack.OPEN_CARD.openCardFinish(61_000L);
        HostService.userName = "driver01";
        DurationTimeTrack.OPEN_CARD.openCardFinish(1_800_999L);
        DurationTimeTrack.OPEN_CARD.openCardFinish(1_801_000L);
        // A zero duration adds no event: six calls produce five strings.
        DurationTimeTrack.OPEN_CARD.openCardFinish(0L);
        DurationTimeTrack.OPEN_CARD.openCardCheckTime(600_000L);

        String event = "etc_business_track/etc_management_open_card";
        assertEquals(List.of(
                event + "{agent_open_card_duration_block=within_1_minute}",
                event + "{agent_open_card_duration_block=1_to_5_minute}",
                event + "{open_card_duration_block=25_to_30_minute}",
                event + "{open_card_duration_block=30_minute_more_than}",
                event + "{open_card_check_time=5_to_10_minute}"), events);
    }

    @Test
    public void timerTracksOnlyDurationsUnderTwoHours() throws InterruptedException {
        // The reporter is a shared singleton, so counts are taken relative to this starting size.
        int before = PluginReporter.INSTANCE.events().size();
        TrackTimer.trackFillInDuration(); // never marked: the epoch is far more than two hours ago
        assertEquals(before, PluginReporter.INSTANCE.events().size());
        TrackTimer.markFillInStart();
        Thread.sleep(5);
        TrackTimer.trackFillInDuration();
        List<String> events = PluginReporter.INSTANCE.events();
        assertEquals(before + 2, events.size()); // reported as an event and as data
        assertTrue(events.get(before).startsWith("event:etc_business_track/label_open_card"));
        assertTrue(events.get(before + 1).startsWith("data:etc_business_track/label_open_card"));
        assertTrue(events.get(before).contains("etckey=time_fill_in_information_0727"));
    }
}
