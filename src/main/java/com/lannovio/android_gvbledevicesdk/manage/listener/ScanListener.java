/*
 * Callbacks of a device scan: each device found, or the timeout.
 */
package com.lannovio.android_gvbledevicesdk.manage.listener;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
    void onDeviceFound(BluetoothDevice device);

    void onScanTimeout();
}
