/*
 * Runs the plug-in under Robolectric the way the host does. Before each test a local EtcServer is
 * started on its fixed port, and the cached OBU choice and device info are cleared, so reader
 * pages and the terminal-number fetch start from nothing. Pages are not driven through a real
 * launch: the tests read the intents the application records as started and build the next page
 * from them where they need it. The tests cover the four registered routes, the home tiles' choice
 * of reader page, and the bridge page's action extra.
 */
package com.solnorix.etc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.open.OpenCardCheckHistoryActivity;
import com.solnorix.etc.open.OpenCardMainPageActivity;
import com.solnorix.etc.plugins.EtcApplication;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.host.router.RouterService;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.storage.cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;

/** The plug-in's start as the host runs it: routes, home tiles, bridge actions. */
@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EtcServer server;

    @Before
    public void setUp() throws Exception {
        // Unlike CardsAndDevicesTest there is no retry loop here, so if another run holds the
        // port, start throws and setUp fails.
        server = EtcServer.start(EtcServer.DEFAULT_PORT);
        // With no OBU chosen and no device info, the tiles go to the OBU chooser, and recharge
        // must fetch the terminal number from the local server.
        CacheStore.remove("ObuDevice");
        CacheStore.remove("deviceInfo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call consumes the next recorded intent. It returns null when none is left, which the
     * bridge's unknown-action case relies on.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Idles the main looper until a page starts (the terminal number comes over HTTP first). */
    private Intent awaitStarted() throws InterruptedException {
        // 2000 rounds of idle plus a 10 ms sleep give about 20 seconds. A null result then makes
        // assertPage throw on getComponent.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = nextStarted();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Action is null for tiles that start their page with a plain class intent.
     */
    private static void assertPage(Class<?> page, String action, Intent intent) {
        assertEquals(page.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }

    @Test
    public void applicationRegistersRoutesThatOpenTheirPages() {
        assertTrue(app instanceof EtcApplication);
        String[][] routes = {
                {"pl_etc_home", EtcPluginHomeActivity.class.getName()},
                {"pl_etc_open_card", OpenCardMainPageActivity.class.getName()},
                {"pl_etc_open_card_record", OpenCardCheckHistoryActivity.class.getName()},
                {"pl_etc_bridge", PluginBridgeActivity.class.getName()}};
        for (String[] route : routes) {
            // The router stores each target as "package/class", with the plug-in's package
            // prefixed to the page class.
            assertEquals("com.solnorix.phantom.plugin.etcmanager/" + route[1], RouterService.getInstance().lookup(route[0]));
            // The dispatch starts the page, and nextStarted consumes that intent, so each loop
            // turn checks only its own route.
            HostServiceClient.getInstance().dispatchRouterEvent(route[0]);
            assertEquals(route[1], nextStarted().getComponent().getClassName());
        }
        // The home page's title comes from its title hook.
        Activity home = Robolectric.buildActivity(EtcPluginHomeActivity.class).setup().get();
        ArrayList<View> titles = new ArrayList<>();
        // Exactly one view in the title bar may show the open-card tab text.
        home.findViewById(R.id.title_bar).findViewsWithText(titles, home.getString(R.string.tab_open_card), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());
    }

    @Test
    public void homeTilesOpenTheirPagesAndRechargeFetchesTheTerminalNumber() throws Exception {
        Activity home = Robolectric.buildActivity(EtcPluginHomeActivity.class).setup().get();
        home.findViewById(R.id.rl_open_card).performClick();
        assertPage(OpenCardMainPageActivity.class, null, nextStarted());
        home.findViewById(R.id.rl_open_card_list).performClick();
        assertPage(OpenCardCheckHistoryActivity.class, null, nextStarted());
        // No built-in reader and no OBU chosen yet: the OBU chooser comes first.
        home.findViewById(R.id.rl_recharge_record).performClick();
        // The tile's action, ChargeRecord, is carried to the chooser so the reader page that
        // follows knows what to do.
        assertPage(ChooseObuActivity.class, "ChargeRecord", nextStarted());

        CacheStore.put("ObuDevice", "QianTongObu");
        home.findViewById(R.id.rl_recharge_card).performClick();
        // Recharge fetches the terminal number over HTTP before starting the page, hence
        // awaitStarted. The 12-character, non-expired number shows that the fetch was stored.
        assertPage(EtcBluetoothReadCardActivity.class, "Charge", awaitStarted());
        String tNo = TerminalNumberModel.getDeviceInfo().getTerminalNo();
        assertEquals(12, tNo.length());
        assertFalse(TerminalNumberModel.isTnoExpired());

        // On a built-in POS model the reader page is the POS one.
        ShadowBuild.setModel("SQ27");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the tile's double-tap guard
        home.findViewById(R.id.rl_recharge_record).performClick();
        assertPage(ReadCardActivity.class, "ChargeRecord", nextStarted());
    }

    @Test
    public void bridgeActionsOpenTheReaderAndCloseTheBridge() throws Exception {
        CacheStore.put("ObuDevice", "SanQinObu");
        // With SanQinObu cached, etc_recharge_record_list starts the OBU reader page with
        // ChargeRecord at once, and the bridge finishes itself.
        Activity bridge = Robolectric.buildActivity(PluginBridgeActivity.class,
                new Intent().putExtra("action", "etc_recharge_record_list")).setup().get();
        assertPage(EtcBluetoothReadCardActivity.class, "ChargeRecord", nextStarted());
        assertTrue(bridge.isFinishing());

        bridge = Robolectric.buildActivity(PluginBridgeActivity.class,
                new Intent().putExtra("action", "etc_recharge")).setup().get();
        // Recharge through the bridge fetches the terminal number first, just as the home tile
        // does.
        assertPage(EtcBluetoothReadCardActivity.class, "Charge", awaitStarted());
        assertTrue(bridge.isFinishing());
        assertEquals(12, TerminalNumberModel.getDeviceInfo().getTerminalNo().length());

        bridge = Robolectric.buildActivity(PluginBridgeActivity.class,
                new Intent().putExtra("action", "unknown")).setup().get();
        // An unknown action starts nothing and leaves the bridge open.
        assertNull(nextStarted());
        assertFalse(bridge.isFinishing());
    }
}
