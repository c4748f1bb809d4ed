/*
 * Robolectric tests of DeviceManager with BluetoothService bound through the shadow application.
 * Each test enables the shadow default adapter, registers the service's binder for bindService,
 * then calls init and sets a listener. The first test checks that checkConnection starts an LE
 * scan and that, once the main looper runs past the scan's timeout, the scan is stopped and only
 * SCAN_TIMEOUT is reported. The second checks that two init calls leave one binding and that one
 * GATT disconnect broadcast reaches the listener once.
 */
package com.lannovio.android_gvbledevicesdk.manage.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lannovio.android_gvbledevicesdk.manage.bean.ConnectStatus;
import com.lannovio.android_gvbledevicesdk.manage.listener.DeviceListener;
import com.lannovio.android_gvbledevicesdk.manage.service.BluetoothService;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Test
    public void checkConnectionScansAndReportsScanTimeout() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final List<ConnectStatus> errors = new ArrayList<>();
        // Without this registration, the bindService call made by init gets no binder; this one is
        // the binder returned by onBind of a service created through Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
        DeviceManager manager = new DeviceManager();
        manager.init(RuntimeEnvironment.getApplication());
        manager.setListener(new DeviceListener() {
            @Override
            public void onConnectError(ConnectStatus status) {
                errors.add(status);
            }

            @Override
            public void onConnectSuccess() {
            }

            @Override
            public void onDisconnected() {
            }
        });

        // The returned status code is expected to be -1001, and the scan that checkConnection
        // starts shows as exactly one registered LE scan callback.
        assertEquals(-1001, manager.checkConnection().getCode());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // Advancing the main looper by 11 s must run the delayed scan timeout, which unregisters
        // the callback and reports the error.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals(List.of(ConnectStatus.SCAN_TIMEOUT), errors);
        assertFalse(manager.isConnected());
    }

    /** A second init replaces the service: one binding is kept, and a disconnect is reported once, not once for each init. */
    @Test
    public void reinitReportsADisconnectOnce() {
        final int[] disconnects = {0};
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
        DeviceManager manager = new DeviceManager();
        manager.init(RuntimeEnvironment.getApplication());
        manager.init(RuntimeEnvironment.getApplication());
        // Exactly one bound connection after two init calls: either the second init released the
        // first binding, or it made no new one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        manager.setListener(new DeviceListener() {
            @Override
            public void onConnectError(ConnectStatus status) {
            }

            @Override
            public void onConnectSuccess() {
            }

            @Override
            public void onDisconnected() {
                // The count is held in an array because the anonymous listener can only capture an
                // effectively final reference.
                disconnects[0]++;
            }
        });

        // The disconnect arrives as a local broadcast with this action. Idling the main looper
        // delivers it to every receiver the two inits registered, so a duplicate receiver would
        // make the count 2.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.lannovio.newblesdk.service.ACTION_GATT_DISCONNECTED"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, disconnects[0]);
    }
}
