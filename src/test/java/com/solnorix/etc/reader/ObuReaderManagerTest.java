/*
 * Tests for ObuReaderManager.showGpsTip: with location providers off it shows a dialog leading to
 * the location settings, and with them on it requests coarse location instead. setUp builds a
 * running activity and installs a BusinessTracker that records one attribute key per tracked event
 * into events, so each test can assert the sequence of tracked events. tearDown puts back a plain
 * tracker. findText locates dialog views by their displayed string.
 */
package com.solnorix.etc.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.track.BusinessTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObuReaderManagerTest {

    /**
     * Attribute keys of tracked events, in the order they were tracked.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BusinessTracker.setTracker(new BusinessTracker() {
            @Override
            public void onTrackEvent(String eventId, String eventLabel, HashMap<String, Object> attributes) {
                // Only the first key in the map's iteration order is kept, so each event adds one
                // entry.
                events.add(attributes.keySet().iterator().next());
            }
        });
    }

    @After
    public void tearDown() {
        // The tracker is set through a static method, so without this reset the recording tracker
        // would stay in place for later tests.
        BusinessTracker.setTracker(new BusinessTracker());
    }

    @Test
    public void locationOffAsksToOpenTheLocationSettings() {
        setProviders(false);
        ObuReaderManager.showGpsTip(activity);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(findText(root, activity.getString(R.string.gps_tip)));
        // Clicking the open-location view must dismiss the dialog and start the settings screen
        // for a result.
        findText(root, activity.getString(R.string.open_gps)).performClick();

        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(1, started.requestCode);
        // The show event is tracked when the dialog appears and the ok event after the click, in
        // that order.
        assertEquals(List.of("key_open_gps_tip_show", "key_open_gps_tip_ok"), events);
    }

    @Test
    public void locationOnAsksForCoarseLocationInstead() {
        setProviders(true);
        ObuReaderManager.showGpsTip(activity);

        // No dialog is shown, and no event is tracked either.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        assertTrue(events.isEmpty());
    }

    /**
     * Both providers are set together so the test holds whichever provider showGpsTip checks.
     */
    private void setProviders(boolean enabled) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    /**
     * Depth-first search returning the first TextView, or subclass, whose text equals the string,
     * or null if none matches; contentEquals also compares styled CharSequence text.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
