/*
 * Robolectric tests for four pages: the OBU chooser, the Bluetooth reader's disconnect dialog, the
 * device-lock page and the list selector. Picking an OBU stores its name under "ObuDevice" in
 * CacheStore and either opens the Bluetooth reader with the same action or, when "BackPage" names
 * the reader, just finishes. Locking a device against a local EtcServer makes the home page open
 * LockDevicesActivity. Each test builds its pages itself; setUp makes the package manager report
 * Bluetooth LE and binds the OBU SDK's service.
 */
package com.solnorix.etc.activity.common;

import static com.solnorix.etc.TestStatics.inDialogs;
import static com.solnorix.etc.TestStatics.resetTapGuards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovio.android_gvbledevicesdk.manage.service.BluetoothService;
import com.solnorix.etc.activity.EtcPluginHomeActivity;
import com.solnorix.etc.model.DeviceModel;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.storage.cache.CacheStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Choosing the OBU model, the device-lock page, and the list chooser. */
@RunWith(RobolectricTestRunner.class)
public class ObuChoiceAndLockTest {

    /**
     * Shadows of this application record started activities and service bindings across the pages
     * each test builds.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Robolectric binds no service by itself: the OBU SDK's Bluetooth service answers its bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
    }

    @Test
    public void pickedObuIsSavedAndReadOverTheObu() {
        // The "ChargeRecord" action must pass through the chooser unchanged to the reader it
        // opens.
        Activity chooser = Robolectric.buildActivity(ChooseObuActivity.class, new Intent("ChargeRecord")).setup().get();
        chooser.findViewById(R.id.ll_jin_yi).performClick();
        assertEquals("QianTongObu", CacheStore.get("ObuDevice"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EtcBluetoothReadCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ChargeRecord", next.getAction());
        assertTrue(chooser.isFinishing());

        // Changing the OBU from the Bluetooth reader page returns to it, still reading over the OBU.
        chooser = Robolectric.buildActivity(ChooseObuActivity.class,
                new Intent("Charge").putExtra("BackPage", "EtcBluetoothReadCardActivity")).setup().get();
        // With "BackPage" set, the chooser starts nothing and only finishes, so the next-started
        // check below expects null.
        chooser.findViewById(R.id.ll_ju_li).performClick();
        assertEquals("SanQinObu", CacheStore.get("ObuDevice"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(chooser.isFinishing());
        assertTrue(CardReadWayHelper.isObuReadWay());
    }

    @Test
    public void obuDisconnectOnTheReaderPageOffersReconnect() throws Exception {
        CacheStore.put("ObuDevice", "QianTongObu");
        Activity reader = Robolectric.buildActivity(EtcBluetoothReadCardActivity.class, new Intent("Charge")).setup().get();
        assertTrue(CardReadWayHelper.isObuReadWay());
        // Runs the page's posted work for two simulated seconds before the broadcast arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        resetTapGuards(); // the receiver's 1 s repeat guard is a wall clock
        app.sendBroadcast(new Intent("com.solnorix.etc.action.OUB_DISCONNECT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, inDialogs(reader.getString(R.string.bluetooth_disconnect)).size());
        ArrayList<View> reconnect = inDialogs(reader.getString(R.string.re_connect)); // the message, then the button
        // The last match is taken because the dialog's message text comes before its button.
        reconnect.get(reconnect.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog closes and the reader connects again (its progress shows while it tries).
        assertEquals(0, inDialogs(reader.getString(R.string.bluetooth_disconnect)).size());
    }

    @Test
    public void lockedDeviceShowsTheLockedPage() throws Exception {
        // The server holds the default port, so it is stopped in finally even when an assertion
        // fails.
        EtcServer server = EtcServer.start(EtcServer.DEFAULT_PORT);
        try {
            Activity reader = Robolectric.buildActivity(EtcPluginHomeActivity.class).setup().get();
            DeviceModel.lockDevice(reader, "000000000777");
            Intent next = null;
            // The lock answer comes back from the server off the main thread, so this polls up to
            // 2000 times with a 10 ms real sleep, about 20 s, idling the looper each pass; if
            // nothing starts, next stays null and the check below throws.
            for (int i = 0; i < 2000 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app).getNextStartedActivity();
                Thread.sleep(10);
            }
            assertEquals(LockDevicesActivity.class.getName(), next.getComponent().getClassName());
            // Building the lock page from the started intent keeps whatever extras the home page
            // put on it.
            Activity lock = Robolectric.buildActivity(LockDevicesActivity.class, next).setup().get();
            assertEquals(lock.getString(R.string.locked_devices_suc),
                    ((TextView) lock.findViewById(R.id.tv_upload_exception_result)).getText().toString());
            assertEquals(lock.getString(R.string.server_tel, lock.getString(R.string.server_tel_num)),
                    ((TextView) lock.findViewById(R.id.tv_server_hint)).getText().toString());
            Button exit = lock.findViewById(R.id.btn_exit_app);
            assertEquals(lock.getString(R.string.exit_app), exit.getText().toString());
            exit.performClick();
            assertTrue(lock.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void selectorReturnsTheTappedEntry() {
        // The cast picks the Serializable overload of putExtra for the list.
        Intent intent = new Intent().putExtra("title", "nation")
                .putExtra("data", (Serializable) Arrays.asList("A", "B", "C"));
        Activity selector = Robolectric.buildActivity(SelectorActivity.class, intent).setup().get();
        ListView list = selector.findViewById(R.id.lv_data);
        // Position 1 holds "B", the entry expected back in the result intent.
        shadowOf(list).performItemClick(1);
        // The selector answers with result code 1000, not RESULT_OK.
        assertEquals(1000, shadowOf(selector).getResultCode());
        assertEquals("B", shadowOf(selector).getResultIntent().getStringExtra("data"));
    }
}
