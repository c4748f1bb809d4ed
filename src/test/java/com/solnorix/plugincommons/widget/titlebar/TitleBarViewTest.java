/*
 * Builds the plugin's title bar and network hint widgets under Robolectric. TitleBarView reads its
 * texts and visibilities from an attribute set. Each slot is a FrameLayout container whose first
 * child is the text view, and a click on a container reaches the listener as that container.
 * NetworkHintWidget reacts to connectivity broadcasts: the test swaps the shadow
 * ConnectivityManager's active network and idles the main looper so each broadcast is delivered
 * before the check.
 */
package com.solnorix.plugincommons.widget.titlebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TitleBarViewTest {

    /**
     * Set by the left-button callback so the test can see which view was passed.
     */
    private View clicked;

    @Test
    public void inflatesFromXmlAttributes() {
        // Only the right button's visibility is given, so the left container keeps its default and
        // stays visible.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleText, "Recharge")
                .addAttribute(R.attr.leftBtnText, "Back")
                .addAttribute(R.attr.rightBtnVisibility, "gone")
                .build();
        TitleBarView bar = new TitleBarView(RuntimeEnvironment.getApplication(), attrs);

        FrameLayout left = (FrameLayout) bar.findViewById(ResourceIds.IdRes.left_btn_container);
        FrameLayout title = (FrameLayout) bar.findViewById(ResourceIds.IdRes.title_container);
        FrameLayout right = (FrameLayout) bar.findViewById(ResourceIds.IdRes.right_btn_container);
        assertEquals("Recharge", ((TextView) title.getChildAt(0)).getText().toString());
        assertEquals("Back", ((TextView) left.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.VISIBLE, left.getVisibility());

        bar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View btn) {
                clicked = btn;
            }

            @Override
            public void onRightBtnClick(View btn) {
            }
        });
        // The click goes to the container, and the listener receives that same object.
        left.performClick();
        assertSame(left, clicked);
    }

    @Test
    public void networkHintShowsWhileDisconnectedAndHidesOnceConnected() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        NetworkHintWidget hint = new NetworkHintWidget(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(hint);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Keeps the original connected state so it can be put back for the second half.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // No active network reads as disconnected.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so it is drained before the view is checked.
        ShadowLooper.idleMainLooper();
        TextView text = (TextView) hint.findViewById(ResourceIds.IdRes.hint_text);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(activity.getString(ResourceIds.StringIds.no_network_tip), text.getText().toString());

        Shadows.shadowOf(cm).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, hint.getVisibility());
    }
}
