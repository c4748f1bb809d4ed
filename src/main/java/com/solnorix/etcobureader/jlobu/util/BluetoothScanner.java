/*
 * Static helpers around the default Bluetooth adapter for checking and enabling Bluetooth and
 * starting or stopping legacy LE scans, with the scan state kept on a single lazily created
 * instance.
 */
package com.solnorix.etcobureader.jlobu.util;

import android.bluetooth.BluetoothAdapter;

import com.solnorix.etcobureader.jlobu.gatt.GattManager;

public class BluetoothScanner {
	private static final String TAG = GattManager.class.getSimpleName();
    private static BluetoothScanner instance = null;

    private boolean scanning = false;

    public static BluetoothScanner getInstance() {
        if (instance == null) {
            instance = new BluetoothScanner();
        }

        return instance;
    }

    public static BluetoothAdapter getAdapter() {
        return android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean hasAdapter() {
        return getAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        // Reports false on devices with no adapter instead of calling through to null.
        return hasAdapter()?getAdapter().isEnabled():false;
    }

    public static void enableBluetooth() {
        if (hasAdapter()) {
            getAdapter().enable();
        }
    }

    public static void startScan(BluetoothAdapter.LeScanCallback callback) {
        // When Bluetooth is off the call does nothing, so the scanning flag stays unchanged and
        // the callback is never registered.
        if (isBluetoothEnabled()) {
            getInstance().scanning = true;
            getAdapter().startLeScan(callback);
        }
    }

    public static void stopScan(BluetoothAdapter.LeScanCallback callback) {
        if (isBluetoothEnabled()) {
            getInstance().scanning = false;
            getAdapter().stopLeScan(callback);
        }
    }
}
