/*
 * Runs a Bluetooth LE scan on the default adapter and reports each device whose name starts with a
 * filter prefix to a ScanListener once per scan. startScan clears the seen list, starts the
 * adapter scan and posts a 10-second timeout on a Handler. stopScan cancels all pending Handler
 * work and stops the adapter scan. setScanListener must be called before scanning, because both
 * the scan callback and the timeout call the listener without a null check.
 */
package com.lannovio.android_gvbledevicesdk.manage.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.lannovio.android_gvbledevicesdk.manage.bean.ConnectStatus;
import com.lannovio.android_gvbledevicesdk.manage.listener.ScanListener;
import com.lannovio.android_gvbledevicesdk.manage.service.BleService;
import com.lannovio.android_gvbledevicesdk.manage.util.BleDataUtil;
import com.lannovio.android_gvbledevicesdk.manage.util.BluetoothUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备 扫描工具类
 *
 */
public class BleScanner {
    // 打印log前缀
    private final String logTag = "BleScanDevice";

    //蓝牙适配器
    private BluetoothAdapter bluetoothAdapter = null;

    //蓝牙列表
    private List<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();

    //扫描回调
    private ScanListener scanListener = null;

    /**
     * A new Handler is built on every startScan, bound to the calling thread's Looper, so
     * startScan must run on a thread that has one.
     */
    private Handler handler = null;

    /**
     * Prefix matching is case-sensitive and compares only the start of the device name.
     */
    private String[] filterNames = {"GV", "JY"};

    /**
     * 蓝牙扫描回调
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if(device == null){
                return;
            }

            // Devices already in this scan's list are dropped early, so each one reaches the
            // listener once per scan.
            if (containsDevice(device)) {
                return;
            }

            BleDataUtil.writeLog("扫描回调");
            if (device != null && device.getName() != null && device.getAddress() != null) {
                // Devices with a null name or address are never stored, so they are checked again
                // on each callback.
                if (!matchesFilter(device.getName())) {
                    return;
                }
                BleDataUtil.writeLog("name：" + device.getName());
                BleDataUtil.writeLog("address：" + device.getAddress());
                // The device is stored before the listener is called, so a repeat callback from
                // inside the listener is already filtered.
                scannedDevices.add(device);
                scanListener.onDeviceFound(device);
            }
        }
    };

    /**
     * 扫描超时时间(10秒)
     */
    private long scanTimeoutMillis = 10000;


    /**
     * 初始化
     */
    public BleScanner() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void startScan() {
        handler = new Handler();
        // Clearing the list lets devices found in an earlier scan be reported again.
        scannedDevices.clear();
        Log.e(logTag, "startScanDevices");
        // With Bluetooth off no timeout is posted, so onScanTimeout is never called.
        if (!BluetoothUtil.isBluetoothEnabled()) {
            Log.e(logTag, "蓝牙未打开");
            BleDataUtil.writeLog("蓝牙未打开");
            return;
        }
        BleDataUtil.writeLog("开始扫描蓝牙设备");
        bluetoothAdapter.startLeScan(leScanCallback);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleDataUtil.writeLog("扫描时间已过，停止扫描");
                // After the timeout, scanning stops only while the state is CONNECT_IDLE;
                // otherwise the scan keeps running and onScanTimeout is skipped.
                if (BleService.connectStatus == ConnectStatus.CONNECT_IDLE)
                {
                    stopScan();
                    scanListener.onScanTimeout();
                }
            }
        }, scanTimeoutMillis);

    }

    public void stopScan() {
        Log.e(logTag, "stopScanDevices");
        // Also cancels any pending timeout.
        if (handler != null) {
            // Passing null removes every callback on this Handler, including the pending timeout
            // Runnable.
            handler.removeCallbacksAndMessages(null);
        }
        bluetoothAdapter.stopLeScan(leScanCallback);
    }


    /**
     * 此设备是否存在于已扫描的设备列表中
     */
    private boolean containsDevice(BluetoothDevice device) {

        // An empty list means no device has been seen yet, so nothing can match.
        if ((scannedDevices != null) && (scannedDevices.size() > 0)) {
            for (BluetoothDevice dev : scannedDevices) {
                if (dev.equals(device)) {
                    return true;
                }
            }
            return false;

        } else {
            return false;
        }
    }

    /**
     * 设置扫描监听
     */
    public void setScanListener(ScanListener listener) {
        scanListener = listener;
    }

    // 设备名是否以过滤前缀之一开头
    public boolean matchesFilter(String toTest) {
        boolean ret = false;

        // A null or empty name never matches any prefix.
        if (toTest == null || toTest.length() <= 0) {
            return ret;
        }

        for (String test : filterNames) {
            // Prefixes longer than the name are skipped so substring cannot throw. For example,
            // "GV100" yields "GV" and matches, while "G" is skipped.
            if (test.length() <= toTest.length()) {
                String tempTest = toTest.substring(0, test.length());
                if (test.equals(tempTest)) {
                    return true;
                }
            }
        }

        return ret;
    }
}
